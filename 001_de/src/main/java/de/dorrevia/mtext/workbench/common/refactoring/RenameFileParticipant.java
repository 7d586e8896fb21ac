/*
 * Checks the new name of a renamed file and contributes no change of its own. initialize stores
 * the new name, and checkConditions returns a fatal error status when isValid rejects it, which
 * stops the refactoring.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class RenameFileParticipant extends RenameParticipant
{
    private String mNewName;

    public RenameFileParticipant()
    {
    }

    @Override
    protected boolean initialize(Object element)
    {
        if (element instanceof IFile)
        {
            // Stored as given; a null name skips the check later.
            mNewName = getArguments().getNewName();
            return true;            
        }

        return false;
    }

    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
    {
        if (mNewName != null)
        {
            if (!isValid(mNewName))
            {
                // The message is formatted with a single space as its argument.
                return RefactoringStatus.createFatalErrorStatus(Messages.format("RenameFileParticipant.INVALID_FILE_NAME", " "));
            }
        }
        
        return null;
    }

    /**
     * Rejects whitespace around the base name, which is the part before the last dot. "report
     * .mtxm" rebuilds to "report.mtxm" and fails, " a" trims to "a" and fails, while "a.txt "
     * passes because the extension is not trimmed. Trimming never changes case, so
     * equalsIgnoreCase gives the same result as equals here.
     */
    private boolean isValid(String filename)
    {
        final char dot = '.';
        int idx = filename.lastIndexOf(dot);
        if (idx > -1)
        {
            String extension = filename.substring(idx + 1);
            String name = filename.substring(0, idx).trim();
            return (new String(name + dot + extension)).equalsIgnoreCase(filename);
        }
        else
        {
            return filename.trim().equalsIgnoreCase(filename);            
        }
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
    {
        // Contributes no change; the participant only validates the name.
        return null;
    }
}
