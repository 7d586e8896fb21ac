/*
 * Extends deletion of a file that is not itself a translation so that its available translation
 * files, as reported by CommonPlugin, are deleted with it. initialize fetches those translations
 * into a list and drops the ones the processor already deletes. The participant joins only if some
 * remain. createChange turns the remaining list into a single deletion or a named composite of
 * deletions.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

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

public class DeleteResourceTranslationsParticipant extends DeleteParticipant
{
   /**
    * Translations still to delete, filled by initialize and read by createChange.
    */
   private List<CommonPlugin.TranslationFileInfo> mTranslations;
   
   protected boolean initialize(Object element)
   {
      if (element instanceof IFile)
      {
         IFile file = (IFile)element;
         WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
         
         // A translation file itself is never expanded into further deletions.
         if (! WorkbenchResourceType.TRANSLATION.equals(resourceType))
         {
            try
            {
               mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, null);
            } catch (CoreException e)
            {
               // A failure to list the translations keeps the participant out of the refactoring
               // instead of failing it.
               return false;
            }
            
            if (mTranslations != null && ! mTranslations.isEmpty())
            {
               Object[] processedElements = getProcessor().getElements();
               for (Object pElement : processedElements)
               {
                  // Entries whose file is an element the processor already deletes are dropped, so
                  // they are not deleted twice.
                  mTranslations.removeIf(info -> pElement.equals(info.getFile()));
               }
               
               // Example: two translations, one of which the processor already deletes, leave one
               // entry and return true.
               return ! mTranslations.isEmpty();
            }
            
            return false;
            
         } else
         {
            return false;
         }
      }
      
      return false;
   }

   public String getName()
   {
      return Messages.getString("DeleteResourceTranslationsParticipant.Name");
   }

   public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
      throws OperationCanceledException
   {
      return null;
   }

   public Change createChange(IProgressMonitor pm)
      throws CoreException, OperationCanceledException
   {
      // A single translation is returned as a plain deletion; two or more are wrapped in a
      // composite titled with this participant's name.
      if (mTranslations.size() == 1)
      {
         return new DeleteResourceChange(mTranslations.get(0).getFile().getFullPath(), true);
      }
      
      CompositeChange result = new CompositeChange(Messages.getString("DeleteResourceTranslationsParticipant.Name"));
      for (CommonPlugin.TranslationFileInfo info : mTranslations)
      {
         result.add(new DeleteResourceChange(info.getFile().getFullPath(), true));
      }
      
      return result;
   }

}
