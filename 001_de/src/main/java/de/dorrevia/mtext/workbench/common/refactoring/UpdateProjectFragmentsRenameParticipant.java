/*
 * Renames every fragment project of a project that is being renamed, so that each fragment keeps
 * the new project name as its prefix. initialize keeps the project and creates an empty composite
 * change, checkConditions fills that composite with one rename change per fragment, and
 * createChange hands it over. The calls must come in that order, because createChange only returns
 * what checkConditions has added.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;

/**
 * The participant if a project with fragment projects is renamed. This participant returns a rename change for each
 * fragment project.
 */
public class UpdateProjectFragmentsRenameParticipant extends RenameParticipant {

  private IProject mProjectToRename;
  private CompositeChange mChange;

 /**
  * {@inheritDoc}
  *
  * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#initialize(java.lang.Object)
  */
  @Override
  protected boolean initialize(Object element) {
    if (element instanceof IProject){
      mProjectToRename = (IProject) element;
      // The composite is created here so that checkConditions can add to it and createChange can
      // return it later.
      mChange = new CompositeChange(getName());
      return true;
    }

    // Returning false for any element that is not a project keeps this participant out of file and
    // folder renames.
    return false;
  }

  /**
   * {@inheritDoc}
   *
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#getName()
   */
  @Override
  public String getName() {
    return Messages.getString("UpdateProjectFragmentsRenameParticipant.RENAME_FRAGMENT_PROJECTS"); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   *
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
   */
  @Override
  public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
    if (pm == null) {
      pm = new NullProgressMonitor();
    }

    List<IProject> projectFragments = WorkspaceResourceUtils.getFragmentProjects(mProjectToRename);
    String newName = getArguments().getNewName();
    String parentName = mProjectToRename.getName();
    pm.beginTask(getName(), projectFragments.size());
    try {
      for (IProject project : projectFragments) {
        String name = project.getName();
        // The suffix is whatever follows the first parentName.length() characters; for example,
        // parent "Base" and fragment "Base.frag1" give ".frag1", and a new name "New" then gives
        // "New.frag1".
        String frags = name.substring(parentName.length(), name.length());
        String newFragName = newName.concat(frags);
        mChange.add(new RenameResourceChange(project.getFullPath(), newFragName));
        pm.worked(1);
      }
    }finally {
      pm.done();
    }
    // The status is always empty (OK), since no condition on the new fragment names is checked.
    return new RefactoringStatus();
  }

  /**
   * {@inheritDoc}
   *
   * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createChange(org.eclipse.core.runtime.IProgressMonitor)
   */
  @Override
  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
    // Returning null when there are no fragments means no empty change node is added to the
    // refactoring.
    return mChange.getChildren().length > 0 ? mChange : null;
  }

}
