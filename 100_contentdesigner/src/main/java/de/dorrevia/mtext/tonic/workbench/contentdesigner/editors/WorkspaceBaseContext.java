/*
 * Supplies a BaseContext whose base folder is the workspace project containing the given resource.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;

import org.eclipse.core.resources.IResource;

class WorkspaceBaseContext extends BaseContext
{
   private final FolderName mProject;

   public WorkspaceBaseContext(IResource currentFile)
   {
      // Only the project name is kept, fixed for the lifetime of this context.
      mProject = FolderName.fromProjectName(currentFile.getProject().getName());
   }

   @Override
   protected FolderName getBase()
   {
      return mProject;
   }

   @Override
   public String toString()
   {
      return mProject.toString();
   }
}
