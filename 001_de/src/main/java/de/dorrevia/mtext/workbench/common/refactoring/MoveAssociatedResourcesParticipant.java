/*
 * For a moved file, finds each associated file that AssociatedResourcesHelper reports for it and
 * moves that file to the same destination. initialize gathers the work and createChange turns it
 * into changes, so initialize must run first. initialize skips an associated file that does not
 * exist, and one that the processor already moves as one of its own elements. It records each
 * remaining file with the destination in mChangeDataList. createChange then builds one
 * MoveResourceChange per entry and groups them in a single CompositeChange.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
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
 * Move participant that moves the associated resources of moved files.
 *
 */
public class MoveAssociatedResourcesParticipant extends MoveParticipant
{
    /**
     * Pending moves, filled by initialize and read by createChange.
     */
    private List<MoveChangeData> mChangeDataList = new ArrayList<MoveChangeData>();

    @Override
    protected boolean initialize(Object element)
    {
        // Starts a fresh list, so a second call to initialize does not keep the moves found for an
        // earlier element.
        mChangeDataList = new ArrayList<>();

        if (element instanceof IFile)
        {
            IFile file = (IFile) element;
            List<AssociatedResourcesHelper.AssociatedResourceReleation> relations = AssociatedResourcesHelper.getRelations(file);
            for (AssociatedResourcesHelper.AssociatedResourceReleation relation : relations)
            {
                AssociatedResourcesHelper.AssociatedResourceFileNameCreator relationFileNameCreator = relation.getFileNameCreator();

                IFile associatedFile = relationFileNameCreator.getAssociatedResourceFile(file);

                // Only associated files that exist are moved.
                if (associatedFile.exists())
                {
                    // If the associated file is itself one of the elements being moved, the main
                    // refactoring already moves it, and adding a second move for the same file is
                    // skipped.
                    Object[] processedElements = getProcessor().getElements();
                    boolean continueNextRelation = false;
                    for (Object processedElement : processedElements)
                    {
                        if (associatedFile.equals(processedElement))
                        {
                            continueNextRelation = true;
                            break;
                        }
                    }

                    if (!continueNextRelation)
                    {
                        // A destination that is not an IContainer (for example null) silently
                        // drops this relation.
                        Object destination = getArguments().getDestination();
                        if (destination instanceof IContainer)
                            mChangeDataList.add(new MoveChangeData(associatedFile, (IContainer) destination));
                    }
                }
            }
        }

        // Returning false keeps the participant out of the refactoring when no associated file
        // needs moving.
        return !mChangeDataList.isEmpty();
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
    {
        return null;
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
    {
        // All moves are grouped under the participant's name, so they show as one node in the
        // change tree.
        CompositeChange compositeChange = new CompositeChange(getName());

        for (MoveChangeData moveChangeData : mChangeDataList)
        {
            MoveResourceChange moveResourceChange = moveChangeData.createMoveResourceChange();
            compositeChange.add(moveResourceChange);
        }

        return compositeChange;
    }

    @Override
    public String getName()
    {
        return Messages.getString("AssociatedResourcesMoveParticipant.NAME");
    }

    /**
     * Holds one associated file and its target container until createChange builds the move from
     * them.
     */
    private static class MoveChangeData
    {
        private IFile mPropertyFile;
        private IContainer mDestination;

        public MoveChangeData(IFile propertyFile, IContainer destination)
        {
            super();
            mPropertyFile = propertyFile;
            mDestination = destination;
        }

        public MoveResourceChange createMoveResourceChange()
        {
            return new MoveResourceChange(mPropertyFile, mDestination);
        }
    }
}
