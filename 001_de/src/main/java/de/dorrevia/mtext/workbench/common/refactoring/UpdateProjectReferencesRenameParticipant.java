package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * Participant class for rename refactoring used to update project references
 * 
 */
public class UpdateProjectReferencesRenameParticipant extends RenameParticipant
{
  private UpdateProjectReferencesHelper mHelper;
  private Object mElement;

  /**
   * @see RenameParticipant#checkConditions(IProgressMonitor, CheckConditionsContext)
   */
  public RefactoringStatus checkConditions(final IProgressMonitor pm,
      final CheckConditionsContext context) throws OperationCanceledException
  {
    // Files are collected only when some project references the renamed one. The status is always
    // empty, so this participant never blocks the rename.
    if (checkUpdateBase()) {
      mHelper.prepareChanges(context);
    }
    return new RefactoringStatus();
  }

  /**
   * Check if any update. The result indicates if there is any need to update.
   * 
   * @return true, if need to update
   */
  private boolean checkUpdateBase()
  {
    // test for project
    if (!(mElement instanceof IProject)) {
      return false;
    }

    // retrieve the projects that referencing the renamed one, add the project
    // files to the helper
    IProject[] referencedFrom = ((IProject) mElement).getReferencingProjects();
    // Only referencing projects that have an existing .project file are registered. The file is
    // passed as both source and target because it is updated in place.
    for (int i = 0; i < referencedFrom.length; i++) {
      final IFile projectFile = referencedFrom[i].getFile(".project");
      if (projectFile.exists()) {
        mHelper.addFile(projectFile, projectFile);
      }
    }
    // This is true whenever any project references the renamed one, even if none of those projects
    // had a .project file.
    if (referencedFrom.length > 0) {
      return true;
    }
    return false;
  }

  /**
   * @see RenameParticipant#createPreChange(IProgressMonitor)
   */
  public Change createPreChange(final IProgressMonitor pm)
      throws CoreException, OperationCanceledException
  {
    // Null means no change has to run before the rename itself.
    return null;
  }

  /**
   * @see RenameParticipant#createChange(IProgressMonitor)
   */
  public Change createChange(final IProgressMonitor pm) throws CoreException,
      OperationCanceledException
  {
    // mHelper is set only when initialize returned true. The refactoring framework calls
    // createChange only on participants that initialized successfully.
    return mHelper.createChange(this, pm);
  }

  /**
   * @see RenameParticipant#getName()
   */
  public String getName()
  {
    return Messages.getString("UpdateProjectReferencesRenameParticipant.CHANGE_NAME");
  }

  /**
   * @see RenameParticipant#initialize(Object)
   */
  protected boolean initialize(Object element)
  {
    // The element is stored before the type test so that checkUpdateBase can reject non-projects
    // on its own.
    mElement = element;

    // test for project
    if (!(element instanceof IProject)) {
      return false;
    }

    // The name read here is still the name from before the rename; the new name comes from the
    // rename arguments.
    String original = (element instanceof IProject ? ((IProject) element)
        .getName() : null);
    String renamed = getArguments().getNewName();
    mHelper = new UpdateProjectReferencesHelper(original, renamed);
    return true;
  }
}
