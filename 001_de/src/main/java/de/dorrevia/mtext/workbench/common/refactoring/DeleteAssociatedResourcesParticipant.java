/*
 * Extends a file deletion so that each existing associated file, found through the relations
 * AssociatedResourcesHelper reports for the deleted file, is deleted with it. initialize collects
 * those files into a list, skipping any the refactoring processor already deletes. It returns true
 * only when at least one file remains, so the participant joins only then. createChange later
 * turns that list into one composite change that deletes each collected file.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.DeleteParticipant;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourceChange;

/**
 * Refactoring participant for deletion of resources associated to the selected resource,
 * if the selected resource is deleted.
 */
public class DeleteAssociatedResourcesParticipant extends DeleteParticipant
{
   /**
    * Associated files collected by initialize and read by createChange; each entry existed at
    * initialize time and is not among the processor's own elements.
    */
   private List<IFile> mDeleteChangeData = new ArrayList<IFile>();

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   @Override
   protected boolean initialize(Object element)
   {
      if (element instanceof IFile)
      {
         IFile file = (IFile)element;

         List<AssociatedResourcesHelper.AssociatedResourceReleation> relations = AssociatedResourcesHelper.getRelations(file);

         for (AssociatedResourcesHelper.AssociatedResourceReleation relation : relations)
         {
            AssociatedResourcesHelper.AssociatedResourceFileNameCreator relationFileNameCreator = relation.getFileNameCreator();
            IFile associatedFile = relationFileNameCreator.getAssociatedResourceFile(file);
            // A relation whose associated file does not exist contributes nothing, so a file with
            // no existing companions leaves the list empty.
            if (associatedFile.exists())
            {
               boolean valid = true;
               // The processor's elements are the resources chosen for deletion; an associated
               // file among them is skipped so it is not deleted twice.
               Object[] processedElements = getProcessor().getElements();
               for (Object pElement : processedElements)
               {
                  if (associatedFile.equals(pElement))
                  {
                     valid = false;
                     break;
                  }
               }

               if (valid)
               {
                  mDeleteChangeData.add(associatedFile);
               }
            }
         }


      }
      
      // Also false for any element that is not an IFile, since the list then stays empty.
      return !mDeleteChangeData.isEmpty();
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
      throws OperationCanceledException
   {
      return null;
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   public Change createChange(IProgressMonitor pm)
      throws CoreException, OperationCanceledException
   {
      CompositeChange compositeChange = new CompositeChange(getName());
      
      for (IFile deleteFile : mDeleteChangeData)
      {
         // true is forceOutOfSync, so the deletion goes ahead even if the workspace state is out
         // of sync with the file system.
         DeleteResourceChange deleteResourceChange = new DeleteResourceChange(deleteFile.getFullPath(), true);
         compositeChange.add(deleteResourceChange);
      }
      
      return compositeChange;
   }

   /*------------------------------------------------------------------------*/
   /** {@inheritDoc} */
   
   public String getName()
   {
      return Messages.getString("AssociatedResourcesDeleteParticipant.NAME");
   }

}
