/*
 * Wraps the removal of one project reference as an undoable refactoring change: perform removes
 * the referenced project from the referencing project's references, and getName builds the label
 * shown for it.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;

public class DeleteProjectReferenceChange extends AbstractProjectReferenceChange
{
   /*------------------------------------------------------------------------*/
   
   public DeleteProjectReferenceChange(IProject project, IProject referencedProject)
   {
      super(project, referencedProject);
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   public String getName()
   {
      String pattern = Messages.getString("Refactoring.Change.ProjectReference.Delete");
      // The referencing project's name fills placeholder {0} and the referenced project's name
      // fills {1}.
      String msg = MessageFormat.format(pattern, mProject.getName(), mReferencedProject.getName());
      return msg;
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   public Change perform(IProgressMonitor pm)
      throws CoreException
   {
      boolean removeProjectFromReferences = WorkspaceResourceUtils.removeProjectFromReferences(mProject, mReferencedProject);
      
      // The returned change is the undo and re-creates the reference just removed; returning null
      // when nothing was removed leaves no undo.
      if (removeProjectFromReferences)
      {
         return new CreateProjectReferenceChange(mProject, mReferencedProject);
      } else
      {
         return null;
      }
   }

}
