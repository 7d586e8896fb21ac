/*
 * Extends a file deletion so that the property file ResourceProperties assigns to the deleted file
 * is deleted too. initialize resolves and keeps that file, and the participant joins only when the
 * file exists and the processor is not already deleting it. createChange then returns one deletion
 * for it.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.DeleteParticipant;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourceChange;

public class DeleteResourcePropertiesParticipant extends DeleteParticipant
{
   private IFile mPropertyFile;
   
   public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
      throws OperationCanceledException
   {
      return null;
   }

   public Change createChange(IProgressMonitor pm)
      throws CoreException, OperationCanceledException
   {
      // Relies on initialize having returned true, which leaves mPropertyFile set to an existing
      // file; true lets the deletion proceed when the file is out of sync.
      return new DeleteResourceChange(mPropertyFile.getFullPath(), true);
   }

   public String getName()
   {
      return Messages.getString("DeleteModelPropertiesParticipant.TITLE");
   }

   protected boolean initialize(Object element)
   {
      if (element instanceof IFile)
      {
         IFile file = (IFile)element;
         mPropertyFile = ResourceProperties.getPropertyFile(file);
         if (mPropertyFile.exists())
         {
            Object[] processedElements = getProcessor().getElements();
            for (Object pElement : processedElements)
            {
               // Returning false here keeps the property file from being deleted twice when it was
               // selected for deletion as well.
               if (mPropertyFile.equals(pElement))
               {
                  return false;
               }
            }
            return true;
         }
      }
      return false;
   }

}
