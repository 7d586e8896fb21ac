/*
 * When a document data binding file is renamed to a name that still ends in .dataBinding, renames
 * each of its translation files to match. initialize looks up the translations and precomputes one
 * target name per translation. createChange pairs the two by index into a single
 * RenameResourceChange or a composite of them.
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
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;

/**
 * Rename Translation files for document data binding .dataBinding files
 *
 */
public class RenameDocumentDataBindingTranslationParticipant extends RenameParticipant {
    /**
     * This is filled only on a successful initialize and is never empty when createChange runs.
     */
    private List<CommonPlugin.TranslationFileInfo> mTranslations;
    /**
     * The array is parallel to mTranslations, so entry i is the new file name for translation i.
     */
    private String[] mNewNames;

    public RenameDocumentDataBindingTranslationParticipant() {
    }

    @Override
    protected boolean initialize(Object element) {
        if (element instanceof IFile) {
            IFile file = (IFile) element;
            WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
            if (WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(resourceType)) {
                // XY file has been renamed to MN
                String newName = this.getArguments().getNewName();
                // The suffix is compared case-insensitively; a new name without it makes the
                // participant decline.
                if (newName.toLowerCase().endsWith(".dataBinding".toLowerCase())) {
                    try {
                        mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, ".dataBinding");
                    } catch (CoreException e) {
                        return false;
                    }
                    if (!mTranslations.isEmpty()) {
                        mNewNames = new String[mTranslations.size()];
                        for (int i = 0, size = mTranslations.size(); i < size; i++) {
                            CommonPlugin.TranslationFileInfo translation = mTranslations.get(i);
                            // The full new name is kept, including its suffix. For example, a new
                            // name of Orders.dataBinding with locale name de gives
                            // Orders.dataBinding_de.translation.
                            mNewNames[i] = newName + "_" + translation.getLocaleName() + ".translation";
                        }
                        return true;
                    }
                }
            }
        }
        // This is reached when the element is not a file, has another resource type, has the wrong
        // suffix, or has no translations. In each of these cases the participant declines, and
        // createChange is never called.
        return false;
    }

    @Override
    public String getName() {
        return Messages.getString("RenameDocumentDataBindingTranslationParticipant.Name");
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor arg0, CheckConditionsContext arg1)
            throws OperationCanceledException {
        return null;
    }

    @Override
    public Change createChange(IProgressMonitor arg0) throws CoreException, OperationCanceledException {
        // With exactly one translation the single rename is returned directly; otherwise every
        // rename is grouped under a composite named after the participant.
        if (mTranslations.size() == 1) {
            CommonPlugin.TranslationFileInfo file = mTranslations.get(0);
            return new RenameResourceChange(file.getFile().getFullPath(), mNewNames[0]);
        } else {
            CompositeChange result = new CompositeChange(Messages.getString("RenameDocumentDataBindingTranslationParticipant.Name"));
            for (int i = 0; i < mTranslations.size(); i++) {
                CommonPlugin.TranslationFileInfo file = mTranslations.get(i);
                result.add(new RenameResourceChange(file.getFile().getFullPath(), mNewNames[i]));
            }
            return result;
        }
    }
}
