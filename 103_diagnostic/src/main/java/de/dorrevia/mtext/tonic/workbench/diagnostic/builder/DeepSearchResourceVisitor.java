/*
 * Walks a workspace resource tree and hands selected files to the DependencyTracker: folders named
 * .#scripts are pruned together with their subtree, and files are picked by name suffix.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.builder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

public class DeepSearchResourceVisitor implements IResourceVisitor
{
   private final DependencyTracker mTracker;

   public DeepSearchResourceVisitor(DependencyTracker tracker)
   {
      mTracker = tracker;
   }

   @Override
   public boolean visit(IResource resource) throws CoreException
   {
      if (resource instanceof IFolder && isOmitFolder(resource.getName()))
      {
         return false;
      }

      if (resource instanceof IFile && isIncludeFile(resource.getName()))
      {
         mTracker.addFile((IFile) resource);
      }

      // Returning true lets the walk descend into every folder that was not pruned above.
      return true;
   }

   private boolean isOmitFolder(String folderName)
   {
      return ".#scripts".equals(folderName);
   }

   /**
    * Examples: a.formio and a.formio.i18n are included, as is lib.js, while model.datamodel.js and
    * page.template.js are excluded; any other name is not included.
    */
   private boolean isIncludeFile(String fileName)
   {
      if (fileName.endsWith(".formio"))
      {
         return true;
      }

      if (fileName.endsWith("formio.i18n"))
      {
         return true;
      }

      if (fileName.endsWith(".js") && !fileName.endsWith(".datamodel.js") && !fileName.endsWith(".template.js"))
      {
         return true;
      }

      return false;
   }
}
