/*
 * Builds the project-reference rewrite step of a refactoring through the two hooks of
 * AbstractRefactoringHelper. The old and new project names are fixed in the constructor. When the
 * base class asks for a change for a file pair, createChange wraps the project that owns the
 * target file, together with both names, in a ReplaceProjectReferenceChange, and getChangeName
 * supplies the label.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;

/**
 * Helper class used for refactorings to update project references
 * 
 */
public class UpdateProjectReferencesHelper extends AbstractRefactoringHelper
{
  /**
   * Looked up once when the class loads, so every instance reports the same label.
   */
  private static final String CHANGE_NAME = Messages.getString("UpdateProjectReferencesHelper.UPDATE_PROJECT_REFERENCE_CHANGE");

  private final String mOriginalProjectName;
  private final String mChangedProjectName;

  UpdateProjectReferencesHelper(final String originalProjectName,
      final String changedProjectName)
  {
    mOriginalProjectName = originalProjectName;
    mChangedProjectName = changedProjectName;
  }

  /**
   * @see AbstractRefactoringHelper#createChange(RefactoringParticipant,
   *      IProgressMonitor, IFile, IFile)
   */
  @Override
  protected Change createChange(final RefactoringParticipant refactoring,
      final IProgressMonitor pm, final IFile file, final IFile targetFile)
      throws CoreException
  {
    // The project comes from targetFile, not from file.
    IProject project = targetFile.getProject();
    ReplaceProjectReferenceChange replaceProjectReferenceChange = new ReplaceProjectReferenceChange(
        project, mOriginalProjectName, mChangedProjectName);

    return replaceProjectReferenceChange;
  }

  /**
   * @see AbstractRefactoringHelper#getChangeName()
   */
  @Override
  protected String getChangeName()
  {
    return CHANGE_NAME;
  }
}
