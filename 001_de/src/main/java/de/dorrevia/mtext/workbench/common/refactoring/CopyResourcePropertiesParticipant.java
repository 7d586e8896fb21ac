/*
 * Adds the copying of each copied file's companion property file to a resource copy, as a change
 * that runs before the main copy. initialize decides whether to take part and records the file,
 * its property file and the destination. createPreChange builds a CopyResourceChange from those
 * values and renames the property file when the CopyResourcesProcessor gave the copied file a new
 * name. checkConditions and createChange return null, so all the work comes through the
 * pre-change.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;

/**
 * CopyParticipant that copies the resource properties of the copied resources.
 */
public class CopyResourcePropertiesParticipant extends CopyParticipant {
   /**
    * The companion file that ResourceProperties reports for mFile; set in initialize and copied by
    * the pre-change.
    */
   private IFile mPropertyFile;

   private IContainer mDestination;

   private IFile mFile;

   /**
    * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#checkConditions(IProgressMonitor,
    *      CheckConditionsContext)
    */
   @Override
   public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
      // A null status adds no conditions of this participant to the refactoring.
      return null;
   }

   /**
    * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createChange(IProgressMonitor
    *      )
    */
   @Override
   public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
      // No main change; the property file is copied by the change from createPreChange.
      return null;
   }

   @Override
   public String getName() {
      return Messages.getString("CopyModelPropertiesParticipant.TITLE"); //$NON-NLS-1$
   }

   /**
    * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#initialize(java.lang.Object
    *      )
    */
   @Override
   protected boolean initialize(Object element) {
      // Only files take part; any other element, such as a folder, is declined.
      if (element instanceof IFile) {
         mFile = (IFile)element;

         // The file to be copied...
         mPropertyFile = ResourceProperties.getPropertyFile(mFile);

         // ...only needs copying if it exists
         if (!mPropertyFile.exists()) {
            return false;
         }

         // Check that the file is not explicitly selected for copying
         Object[] processedElements = getProcessor().getElements();
         // If the property file is itself among the selected elements, the processor already
         // copies it, and joining here would copy it a second time.
         for (Object processedElement : processedElements) {
            if (mPropertyFile.equals(processedElement)) {
               return false;
            }
         }

         // Check the destinations is an IContainer
         Object destination = getArguments().getDestination();
         // A destination that is not a container gives nowhere to put the property file, so the
         // participant declines.
         if (destination instanceof IContainer) {
            mDestination = (IContainer)destination;
         } else {
            // ...ignore the file
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createPreChange(IProgressMonitor
    *      )
    */
   @Override
   public Change createPreChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
      // The pre-change copies under the property file's current name unless the processor renamed
      // the source. A rename only happens when a resource is copied into its own parent.
      CopyResourceChange result = new CopyResourceChange(mPropertyFile, mDestination);
      RefactoringProcessor processor = getProcessor();
      if (processor instanceof CopyResourcesProcessor) {
         CopyResourcesProcessor copyProcessor = (CopyResourcesProcessor)processor;
         String newName = copyProcessor.getNewName(mFile);
         if (newName != null) {
            // A handle only; the file need not exist yet, since its name is used just to ask
            // ResourceProperties what the new property file's name would be.
            IFile newFile = WorkspaceResourceUtils.getFile(mDestination, newName);
            IFile newPropertyFile = ResourceProperties.getPropertyFile(newFile);
            String newPropertyFileName = newPropertyFile.getName();
            result.setName(newPropertyFileName);
         }
      }
      return result;
   }
}
