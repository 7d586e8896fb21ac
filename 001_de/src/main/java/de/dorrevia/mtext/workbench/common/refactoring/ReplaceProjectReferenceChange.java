/*
 * Models one reversible change that swaps which project name a project refers to. perform hands
 * the project and both names to WorkspaceResourceUtils.replaceProjectFromReferences. When that
 * reports success, it refreshes the project through JavaScriptSupportUtils and returns a new
 * change with the two names swapped, which serves as the undo. isValid checks the three stored
 * values before the change is performed.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

public class ReplaceProjectReferenceChange extends Change {
	private final IProject mProject;
	private final String mCurrentReferencedProjectName;
	private final String mReplacedReferencedProjectName;

	/**
	 * currentProjectName is passed to the replace call as the name now referenced, and
	 * replacedProjectName as the one it becomes.
	 */
	public ReplaceProjectReferenceChange(IProject project, String currentProjectName, String replacedProjectName) {
		mProject = project;
		mCurrentReferencedProjectName = currentProjectName;
		mReplacedReferencedProjectName = replacedProjectName;
	}

	public String getName() {
		String pattern = Messages.getString("Refactoring.Change.ProjectReference.Replace");
		// The pattern gets the project name as {0}, the current reference as {1} and the new one
		// as {2}.
		String msg = MessageFormat.format(pattern, mProject.getName(), mCurrentReferencedProjectName, mReplacedReferencedProjectName);
		return msg;
	}

	/**
	 * No validation data is recorded, because isValid looks only at the stored values.
	 */
	public void initializeValidationData(IProgressMonitor pm) {
	}

	/**
	 * An empty status means valid. The first field that is null or empty yields an error status.
	 */
	public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		if (mProject == null)
			return RefactoringStatus.createErrorStatus("project is null");
		if (StringUtilities.isEmpty(mCurrentReferencedProjectName))
			return RefactoringStatus.createErrorStatus("referenced project name is null");
		if (StringUtilities.isEmpty(mReplacedReferencedProjectName))
			return RefactoringStatus.createErrorStatus("replaced referenced project is null");
		return new RefactoringStatus();
	}

	public Change perform(IProgressMonitor pm) throws CoreException {
		// A false result makes perform return null, which in the refactoring framework means no
		// undo change is offered.
		boolean valid = WorkspaceResourceUtils.replaceProjectFromReferences(mProject, mCurrentReferencedProjectName, mReplacedReferencedProjectName );
		if (valid) {
			JavaScriptSupportUtils.getInstance().updateProject(mProject);
			// The undo swaps the names, so performing it maps the reference back to the original
			// project; undoing the undo swaps again.
			return new ReplaceProjectReferenceChange(mProject, mReplacedReferencedProjectName,
					mCurrentReferencedProjectName);
		} else {
			return null;
		}
	}

	public Object getModifiedElement() {
		return mProject;
	}

}
