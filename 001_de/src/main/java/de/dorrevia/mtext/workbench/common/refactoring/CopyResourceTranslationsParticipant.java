/*
 * Copies the translation files that belong to a copied model file along with it. initialize
 * accepts a file only when its workbench resource type has an entry in
 * RefactoringTranslationsUtils.TYPE_MAP. It then gathers the file's available translations from
 * CommonPlugin, drops those already selected for copying and records the destination. createChange
 * makes one CopyResourceChange per remaining translation, renamed through
 * RefactoringTranslationsUtils.getBaseName when the model file received a new name.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;

public class CopyResourceTranslationsParticipant extends CopyParticipant {
   private IFile mModelFile;

   /**
    * Filled and then pruned in initialize; createChange reads it to build one change per entry.
    */
   private List<CommonPlugin.TranslationFileInfo> mTranslations;

   private IContainer mDestination;

   @Override
   protected boolean initialize(Object element) {
      if (element instanceof IFile) {
         IFile file = (IFile)element;
         WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
         // The type value only acts as a filter here: null means the resource type has no
         // translation handling, and the file is declined.
         RefactoringTranslationsUtils.Type type = RefactoringTranslationsUtils.TYPE_MAP.get(resourceType);
         if (type != null) {
            try {
               mModelFile = file;
               mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, null);

               // Remove all translation files that are already selected for copying
               Object[] processedElements = getProcessor().getElements();
               // Each selected element is removed from the list, so a translation the user picked
               // explicitly is copied once, by the processor, and not again here.
               for (Object processedElement : processedElements) {
                  mTranslations.removeIf(info -> info.getFile().equals(processedElement));
               }
            } catch (CoreException e) {
               // Failing to list the translations makes the participant decline instead of failing
               // the refactoring.
               return false;
            }
            // With no translation left to copy there is nothing to add, and the method falls
            // through to false.
            if (!mTranslations.isEmpty()) {
               // Check the destinations is an IContainer
               Object destination = getArguments().getDestination();
               if (destination instanceof IContainer) {
                  mDestination = (IContainer)destination;
               } else {
                  // ...ignore the file
                  return false;
               }
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public String getName() {
      return Messages.getString("CopyResourceTranslationsParticipant.Name"); //$NON-NLS-1$
   }

   @Override
   public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
      return null;
   }

   @Override
   public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
      // The cast expects the refactoring to run on a CopyResourcesProcessor, which is where the
      // new model name comes from.
      CopyResourcesProcessor processor = (CopyResourcesProcessor)getProcessor();
      // A single translation is returned as its own change, without a composite wrapper.
      if (mTranslations.size() == 1) {
         return createChange(mTranslations.get(0), processor);
      }
      CompositeChange result = new CompositeChange(Messages.getString("CopyResourceTranslationsParticipant.Name")); //$NON-NLS-1$
      for (CommonPlugin.TranslationFileInfo t : mTranslations) {
         result.add(createChange(t, processor));
      }
      return result;
   }

   /**
    * Without a new model name the translation keeps its own name in the destination. Otherwise its
    * name is derived from the new model name for that translation.
    */
   private CopyResourceChange createChange(CommonPlugin.TranslationFileInfo translation, CopyResourcesProcessor processor) {
      CopyResourceChange result = new CopyResourceChange(translation.getFile(), mDestination);
      String newModelName = processor.getNewName(mModelFile);
      if (newModelName != null) {
         String baseName = RefactoringTranslationsUtils.getBaseName(newModelName, translation);
         result.setName(baseName);
      }
      return result;
   }

}
