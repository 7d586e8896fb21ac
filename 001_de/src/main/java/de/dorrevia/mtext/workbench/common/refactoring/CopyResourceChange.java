/*
 * Copies one workspace resource into a target container under a chosen name, first deleting
 * whatever already sits at that name, and returns a change that undoes the copy. perform drives
 * the work: it looks up the destination member, lets performDestinationDelete validate and run the
 * delete and keep that delete's undo, then copies and builds the undo. setName must be called
 * before perform for the copy to land under a different name, because both the lookup and the
 * destination path read mName. The descriptor is only stored and handed back.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.ChangeDescriptor;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourceChange;
import org.eclipse.ltk.core.refactoring.resource.ResourceChange;
import org.eclipse.ltk.internal.core.refactoring.BasicElementLabels;

public class CopyResourceChange extends ResourceChange {
   private final IResource mSource;

   private final IContainer mTarget;

   /**
    * Defaults to the source's own name; setName changes only the destination name, not the title
    * from getName.
    */
   private String mName;

   private ChangeDescriptor mDescriptor;

   public CopyResourceChange(IResource source, IContainer target) {
      mSource = source;
      mTarget = target;
      mName = source.getName();
   }

   public ChangeDescriptor getDescriptor() {
      return mDescriptor;
   }

   public void setDescriptor(ChangeDescriptor descriptor) {
      mDescriptor = descriptor;
   }

   @Override
   public Change perform(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
      try {
         if (monitor == null) {
            monitor = new NullProgressMonitor();
         }
         // Four work units: one for the delete or its skip, two for the copy, one after it.
         monitor.beginTask(getName(), 4);

         Change deleteUndo = null;
         // The lookup uses mName, so a renamed copy checks for a clash under the new name.
         IResource resourceAtDestination = mTarget.findMember(mName);
         if (resourceAtDestination != null && resourceAtDestination.exists()) {
            deleteUndo = performDestinationDelete(resourceAtDestination, new SubProgressMonitor(monitor, 1));
         } else {
            // Show some progress...
            monitor.worked(1);
         }

         IPath destinationPath = mTarget.getFullPath().append(mName);

         // KEEP_HISTORY keeps local history for the copy; SHALLOW makes a linked source be copied
         // as a link rather than by its contents.
         int copyFlags = IResource.KEEP_HISTORY | IResource.SHALLOW;
         mSource.copy(destinationPath, copyFlags, new SubProgressMonitor(monitor, 2));
         monitor.worked(1);

         // The undo removes the new copy, forcing out-of-sync state and deleting content; when
         // something was replaced, the delete's own undo then restores it.
         Change deleteCopy = new DeleteResourceChange(destinationPath, true, true);
         // deleteUndo is null when nothing stood at the destination or its delete failed
         // validation, and then only the copy's removal is returned. Otherwise the removal comes
         // first, so the path is free again before the replaced resource is restored.
         return deleteUndo == null ? deleteCopy : new CompositeChange(getName(), new Change[] { deleteCopy, deleteUndo });
      } finally {
         monitor.done();
      }
   }

   /**
    * The parameter is the resource already at the destination. Three work units cover validation
    * setup, the validity check and the delete. It returns the delete's undo, or null when
    * validation reports a fatal error and nothing is deleted.
    */
   private Change performDestinationDelete(IResource newResource, IProgressMonitor monitor) throws CoreException {
      monitor.beginTask(Messages.getString("CopyResourceChange.PROGRESS_DELETE_RESOURCE"), 3); //$NON-NLS-1$

      try {
         DeleteResourceChange deleteChange = new DeleteResourceChange(newResource.getFullPath(), true);
         deleteChange.initializeValidationData(new SubProgressMonitor(monitor, 1));
         RefactoringStatus deleteStatus = deleteChange.isValid(new SubProgressMonitor(monitor, 1));
         if (deleteStatus.hasFatalError()) {
            return null;
         }

         return deleteChange.perform(new SubProgressMonitor(monitor, 1));
      } finally {
         monitor.done();
      }
   }

   /**
    * Points the inherited validation at the source, so it is the source that must still be valid
    * when the change runs.
    */
   @Override
   protected IResource getModifiedResource() {
      return mSource;
   }

   @Override
   public String getName() {
      // The title names the source path and the target container; it ignores any name set through
      // setName.
      return Messages.format(
                    "CopyResourceChange.TITLE", BasicElementLabels.getPathLabel(mSource.getFullPath(), false), BasicElementLabels.getResourceName(mTarget)); //$NON-NLS-1$
   }

   public void setName(String newName) {
      mName = newName;
   }
}
