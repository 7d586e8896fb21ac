/*
 * Adds the referenced project to the project's references through WorkspaceResourceUtils. Its undo
 * is a DeleteProjectReferenceChange for the same pair. Both projects come from the fields of
 * AbstractProjectReferenceChange.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;

public class CreateProjectReferenceChange extends AbstractProjectReferenceChange {
   public CreateProjectReferenceChange(IProject project, IProject referencedProject) {
      super(project, referencedProject);
   }

   @Override
   public String getName() {
      String pattern = Messages.getString("Refactoring.Change.ProjectReference.Create"); //$NON-NLS-1$
      // The pattern receives the project's name first and the referenced project's name second.
      String msg = MessageFormat.format(pattern, mProject.getName(), mReferencedProject.getName());
      return msg;
   }

   /**
    * No state is captured, so there is nothing for validation to compare against later.
    */
   @Override
   public void initializeValidationData(IProgressMonitor pm) {
      // nothing to do
   }

   @Override
   public Change perform(IProgressMonitor pm) throws CoreException {
      // When this returns false, perform returns null, so no undo is offered for a reference that
      // was not added.
      boolean addProjectToReferences = WorkspaceResourceUtils.addProjectToReferences(mProject, mReferencedProject);
      if (addProjectToReferences) {
         return new DeleteProjectReferenceChange(mProject, mReferencedProject);
      }
      return null;
   }
}
