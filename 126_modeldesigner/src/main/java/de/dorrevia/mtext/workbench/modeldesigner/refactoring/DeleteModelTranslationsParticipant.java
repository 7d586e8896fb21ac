/*
 * Takes part in a delete refactoring of a model file so that its translation files are deleted
 * with it. initialize gets the model's translations from CommonPlugin and removes those the
 * processor deletes already. It activates the participant only if some remain. createChange turns
 * the remaining list into delete changes.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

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

public class DeleteModelTranslationsParticipant extends DeleteParticipant {
    private List<CommonPlugin.TranslationFileInfo> mTranslations;

    @Override
    protected boolean initialize(Object element) {
        try {
            // Non-model elements, and a CoreException while classifying the file or listing its
            // translations, end in a return of false, so the participant takes no part.
            if (element instanceof IFile file
                    && WorkbenchResourceType.MODEL.equals(WorkbenchResourceType.getResourceType(file))) {
                mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, ".mtxm");

                // Skip translations that are already among the processed elements.
                for (Object pElement : getProcessor().getElements()) {
                    // A translation that is already among the processor's elements is removed, so
                    // no file is deleted by two changes.
                    mTranslations.removeIf(info -> pElement.equals(info.getFile()));
                }

                // An empty list means there is nothing extra to delete, so the participant is not
                // activated.
                return !mTranslations.isEmpty();
            }
        } catch (CoreException e) {
        }
        return false;
    }

    @Override
    public String getName() {
        return Messages.getString("DeleteModelTranslationsParticipant.Name");
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        return null;
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // mTranslations is non-empty because initialize succeeded. One file gives a single
        // DeleteResourceChange; several are grouped in a CompositeChange. The true argument lets
        // the deletion proceed even when the resource is out of sync with the file system.
        if (mTranslations.size() == 1) {
            return new DeleteResourceChange(mTranslations.get(0).getFile().getFullPath(), true);
        } else {
            CompositeChange result = new CompositeChange(Messages.getString("DeleteModelTranslationsParticipant.Name"));
            for (CommonPlugin.TranslationFileInfo info : mTranslations) {
                result.add(new DeleteResourceChange(info.getFile().getFullPath(), true));
            }
            return result;
        }
    }
}
