/*
 * An Eclipse delete participant that also removes a project's hidden folder when one of two known
 * files is deleted. The framework calls initialize first, which stores the folder. createChange
 * later turns that folder into a delete change.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.workbench.searchtree.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.DeleteParticipant;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourceChange;

/**
 * Deletes the hidden search tree folder of the project together
 * with its search tree file.
 */

public class DeleteSearchTreeParticipant extends DeleteParticipant
{
	/**
	 * Set only by initialize. A null value makes initialize return false, so the participant stays
	 * inactive.
	 */
	private IResource mTreeFolder;

	protected boolean initialize(Object element) {
		if (element instanceof IFile) {
			IFile oFile = (IFile)element;
			if (oFile.getName().equals("templatetree.mst")) { //$NON-NLS-1$
				// findMember yields null for a missing folder, so then nothing extra is deleted.
				mTreeFolder = oFile.getProject().findMember(".templatetree"); //$NON-NLS-1$
			}
			else if (oFile.getName().equals("modelsearchtree.mst")) { //$NON-NLS-1$
				mTreeFolder = oFile.getProject().findMember(".modelsearchtree"); //$NON-NLS-1$
			}
		}
		return mTreeFolder != null;
	}

	public String getName() {
		return Messages.getString("DeleteSearchTreeParticipant.TITLE"); //$NON-NLS-1$
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException
	{
		return null;
	}

	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException
	{
		// mTreeFolder is non-null here because initialize accepted it. The flags force deletion
		// despite out-of-sync state and also remove its content.
		return new DeleteResourceChange(mTreeFolder.getFullPath(), true, true);
	}
}
