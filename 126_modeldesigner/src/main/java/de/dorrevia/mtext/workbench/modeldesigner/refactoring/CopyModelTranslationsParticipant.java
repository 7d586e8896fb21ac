/*
 * Takes part in a copy refactoring of a model file so that the model's translation files are
 * copied into the same destination container. initialize checks that the element is a model, gets
 * its translations from CommonPlugin, removes any the processor already copies, and stores the
 * destination. createChange then builds one copy change for each remaining translation and renames
 * it after the model's new name when the processor has one. createChange reads only the fields
 * that initialize fills, so it relies on initialize having returned true.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.refactoring.CopyResourceChange;
import de.dorrevia.mtext.workbench.common.refactoring.CopyResourcesProcessor;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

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

public class CopyModelTranslationsParticipant extends CopyParticipant {
    private IFile mModelFile;
    private List<CommonPlugin.TranslationFileInfo> mTranslations;
    private IContainer mDestination;

    @Override
    protected boolean initialize(Object element) {
        try {
            // Only files classified as MODEL are handled. Any other element, or a CoreException
            // while classifying or listing translations, makes initialize return false.
            if (element instanceof IFile file
                    && WorkbenchResourceType.MODEL.equals(WorkbenchResourceType.getResourceType(file))) {
                mModelFile = file;
                mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, ".mtxm");

                // Skip translations that are already among the processed elements.
                for (Object pElement : getProcessor().getElements()) {
                    // A translation file that is itself one of the processor's elements is
                    // dropped, so it is not copied a second time by this participant.
                    mTranslations.removeIf(info -> pElement.equals(info.getFile()));
                }

                // The participant declines when no translations are left or when the destination
                // is not a container; in both cases mDestination stays unset.
                if (!mTranslations.isEmpty()) {
                    Object destination = getArguments().getDestination();
                    if (destination instanceof IContainer) {
                        mDestination = (IContainer) destination;
                        return true;
                    }
                }
            }
        } catch (CoreException e) {
        }

        return false;
    }

    @Override
    public String getName() {
        return Messages.getString("CopyModelTranslationsParticipant.Name");
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        return null;
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        CopyResourcesProcessor processor = (CopyResourcesProcessor) getProcessor();
        // mTranslations is non-empty here because initialize returns true only then. One
        // translation gives a plain change; two or more are wrapped in a CompositeChange that
        // carries the participant's name.
        if (mTranslations.size() == 1) {
            return createChange(mTranslations.get(0), processor);
        } else {
            CompositeChange result = new CompositeChange(Messages.getString("CopyModelTranslationsParticipant.Name"));
            for (CommonPlugin.TranslationFileInfo t : mTranslations) {
                result.add(createChange(t, processor));
            }
            return result;
        }
    }

    /**
     * Copies one translation file into mDestination. When the processor reports a new name for the
     * model, a trailing ".mtxm" is stripped case-insensitively and "_", the locale name and
     * ".translation" are appended. For example, "Letter.MTXM" with locale "de" gives
     * "Letter_de.translation". When getNewName returns null, setName is not called.
     */
    private CopyResourceChange createChange(CommonPlugin.TranslationFileInfo translation, CopyResourcesProcessor processor) {
        CopyResourceChange result = new CopyResourceChange(translation.getFile(), mDestination);
        String newModelName = processor.getNewName(mModelFile);
        if (newModelName != null) {
            if (newModelName.toLowerCase().endsWith(".mtxm")) {
                newModelName = newModelName.substring(0, newModelName.length() - ".mtxm".length());
            }
            result.setName(newModelName + "_" + translation.getLocaleName() + ".translation");
        }

        return result;
    }
}
