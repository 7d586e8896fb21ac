/*
 * Moves the property file that ResourceProperties assigns to a moved file into the same
 * destination. initialize checks the case and stores the property file and destination in fields,
 * and createChange builds one MoveResourceChange from them.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;
import org.eclipse.ltk.core.refactoring.resource.MoveResourceChange;

/**
 * Move participant that moves the property file of each moved file
 *
 */
public class MoveResourcePropertiesParticipant extends MoveParticipant
{
    private IFile mPropertyFile;
    private IContainer mDestination;

    @Override
    protected boolean initialize(Object element)
    {
        if (element instanceof IFile)
        {
            IFile file = (IFile) element;
            // Stored before any check, so the field can be set even when initialize later returns
            // false.
            mPropertyFile = ResourceProperties.getPropertyFile(file);
            if (mPropertyFile.exists())
            {
                // When the property file is itself among the moved elements, the processor already
                // moves it, so the participant declines.
                Object[] processedElements = getProcessor().getElements();
                for (Object processedElement : processedElements)
                {
                    if (mPropertyFile.equals(processedElement))
                        return false;
                }

                Object destination = getArguments().getDestination();
                // A destination that is not a container ends in false further down.
                if (destination instanceof IContainer)
                {
                    mDestination = (IContainer) destination;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
    {
        return null;
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
    {
        // Depends on initialize having returned true, which is the only path that sets both
        // fields.
        return new MoveResourceChange(mPropertyFile, mDestination);
    }

    @Override
    public String getName()
    {
        return Messages.getString("MoveModelPropertiesParticipant.TITLE");
    }
}
