/*
 * Rename participant for data model files that only vetoes new names containing "ß" and
 * contributes no change. initialize stores the new name only for an IFile whose workbench resource
 * type is DATA_MODEL, and checkConditions returns a fatal error when that name holds the
 * character.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class DataModelRenameParticipant extends RenameParticipant
{
  private String mNewName;

  @Override
  protected boolean initialize(Object element)
  {
    if (element instanceof IFile)
    {
      IFile file = (IFile)element;
      if (WorkbenchResourceType.DATA_MODEL.equals(WorkbenchResourceType.getResourceType(file)))
      {
        mNewName = getArguments().getNewName();
        return true;
      }
    }
    return false;
  }

  @Override
  public String getName()
  {
    return null;
  }

  @Override
  public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
  {
    // Example: renaming to "Maß.xml" gives a fatal error naming "ß"; a null name is not checked.
    if (mNewName != null && mNewName.contains("ß"))
    {
      return RefactoringStatus.createFatalErrorStatus(Messages.format("FileNameSelectionComposite.ERROR_INVALID_CHARACTER", new Object[] { "ß" }));
    }

    return null;
  }

  @Override
  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
  {
    // No change is contributed; the participant only vetoes in checkConditions.
    return null;
  }
}
