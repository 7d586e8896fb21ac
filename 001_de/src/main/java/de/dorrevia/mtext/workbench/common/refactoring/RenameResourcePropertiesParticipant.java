/*
 * Renames the property file that ResourceProperties assigns to a renamed file to the name derived
 * from the new file name. initialize records the property file's path and the new name, and
 * createChange builds one RenameResourceChange from them.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;

/**
 * Rename participant that renames the property file of each renamed file
 *
 */
public class RenameResourcePropertiesParticipant extends RenameParticipant
{
    private String mNewName;
    private IPath mPropertyPath;

    @Override
    protected boolean initialize(Object element)
    {
        if (element instanceof IFile)
        {
            IFile file = (IFile) element;
            IFile propertyFile = ResourceProperties.getPropertyFile(file);
            if ((propertyFile != null) && propertyFile.exists())
            {
                // Recorded before the name checks, so it can be set even when initialize returns
                // false.
                mPropertyPath = propertyFile.getFullPath();
                String newName = getArguments().getNewName();

                // Without a new name no property file name can be derived, so the participant
                // declines.
                if (StringUtilities.isEmpty(newName))
                    return false;

                // Derived from the new name of the renamed file, not from the old property file
                // name.
                mNewName = ResourceProperties.getPropertyFileName(newName);

                // A null or unchanged name would make the rename pointless, so the participant
                // takes part only when the name really differs.
                if ((mNewName != null) && (mNewName.equals(mPropertyPath.lastSegment()) == false))
                    return true;
            }
        }

        return false;
    }

    @Override
    public String getName()
    {
        return Messages.getString("RenameModelPropertiesParticipant.TITLE");
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
    {
        return null;
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
    {
        // Relies on initialize having returned true, which guarantees both fields are set.
        return new RenameResourceChange(mPropertyPath, mNewName);
    }
}
