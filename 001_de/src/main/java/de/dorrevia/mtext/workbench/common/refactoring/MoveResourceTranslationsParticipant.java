/*
 * Moves the translation files of a model file along with that file when it is moved. Only file
 * types with an entry in RefactoringTranslationsUtils.TYPE_MAP take part. initialize asks
 * CommonPlugin for the file's translations and drops those the processor already moves.
 * createChange moves the rest: a single translation becomes one MoveResourceChange, several are
 * wrapped in a CompositeChange.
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
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;
import org.eclipse.ltk.core.refactoring.resource.MoveResourceChange;

/**
 * Move participant that moves the translation files of each moved model
 * file.
 *
 */
public class MoveResourceTranslationsParticipant extends MoveParticipant
{
    /**
     * Translations still to move; removeIf below changes this list in place, so it must be a
     * modifiable list.
     */
    private List<CommonPlugin.TranslationFileInfo> mTranslations;
    private IContainer mDestination;

    @Override
    protected boolean initialize(Object element)
    {
        if (element instanceof IFile)
        {
            IFile file = (IFile) element;
            Object destination = getArguments().getDestination();
            WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
            // A null type means this resource type has no translation entry, so the participant
            // declines.
            RefactoringTranslationsUtils.Type type = RefactoringTranslationsUtils.TYPE_MAP.get(resourceType);

            if (type != null && destination instanceof IContainer)
            {
                mDestination = (IContainer) destination;

                try
                {
                    // The null second argument is passed as it stands.
                    mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, null);

                    // Each translation whose file is already being moved is removed from the
                    // translation list.
                    Object[] processedElements = getProcessor().getElements();
                    for (Object processedElement : processedElements)
                    {
                        // Compares each processed element with each translation file and removes
                        // matches, so no translation gets a second move.
                        mTranslations.removeIf(info -> processedElement.equals(info.getFile()));
                    }
                }
                catch (CoreException e)
                {
                    // A failure while reading translations makes the participant decline rather
                    // than stop the whole refactoring.
                    return false;
                }

                // If every translation is already being moved, nothing is left to do.
                return !mTranslations.isEmpty();
            }
        }

        return false;
    }

    @Override
    public String getName()
    {
        return Messages.getString("MoveResourceTranslationsParticipant.Name");
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
    {
        return null;
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
    {
        // One translation needs no wrapper; with three, the loop below builds a composite with
        // three moves.
        if (mTranslations.size() == 1)
            return new MoveResourceChange(mTranslations.get(0).getFile(), mDestination);

        // Uses the same message key as getName, so the group carries the participant's name.
        CompositeChange result = new CompositeChange(Messages.getString("MoveResourceTranslationsParticipant.Name"));
        for (CommonPlugin.TranslationFileInfo info : mTranslations)
            result.add(new MoveResourceChange(info.getFile(), mDestination));

        return result;
    }
}
