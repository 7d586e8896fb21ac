/*
 * For a file being deleted, blocks the deletion while an open editor holds unsaved changes for
 * that file. checkConditions builds a fresh MTextWorkbenchResourceParticipantHelper, which
 * snapshots the dirty editors open at that moment. It turns each dirty editor whose input is the
 * file into a fatal error. The participant adds no change of its own.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.DeleteParticipant;

/**
 * DeleteParticipant that checks a file to delete for not saved (dirty) editors.
 */
public class MTextWorkbenchResourceDeleteParticipant extends DeleteParticipant
{
   private IFile mFile;

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   protected boolean initialize(Object element)
   {
      if (element instanceof IFile)
      {
         mFile = (IFile)element;
         // Any file qualifies; the check itself decides whether the deletion may go on.
         return true;
      }
      return false;
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   public String getName()
   {
      return this.getClass().getName();
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
      throws OperationCanceledException
   {
      RefactoringStatus status = new RefactoringStatus();
      checkDirtyEditor(status);
      return status;
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   public Change createChange(IProgressMonitor pm)
      throws CoreException, OperationCanceledException
   {
      // null contributes no change, since the participant only checks conditions.
      return null;
   }

   /**
    * Performs the check of the file to delete for dirty editors.
    * Dirty editors are reported as <code>RefactoringStatus</code> with fatal error severity.
    * 
    * @param status
    */
   private void checkDirtyEditor(RefactoringStatus status)
   {
      // Only editors whose input is this file are reported, not editors that hold it merely as a
      // saveable part.
      MTextWorkbenchResourceParticipantHelper helper = new MTextWorkbenchResourceParticipantHelper();
      helper.checkDirtyEditor(mFile, status);
   }
}
