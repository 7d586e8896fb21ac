package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.DeleteParticipant;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourceChange;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourcesDescriptor;

/**
 * Participant that deletes the metadata file belonging to a deleted resource.
 */
public class DeleteResourceMetadataParticipant extends DeleteParticipant
{
	/** The file to be deleted. */
	private IFile mMetadataFile;

	/**
	 * Does not check any conditions.
	 */
	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
			throws OperationCanceledException
	{
		return null;
	}

	/**
	 * Returns the delete change of this participant's metadata file.
	 */
	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException
	{
		Change subChange = null;

		// Deletion goes through the platform's registered delete-resources refactoring rather than
		// deleting the file directly.
		RefactoringContribution contribution =
				RefactoringCore.getRefactoringContribution("org.eclipse.ltk.core.refactoring.delete.resources"); //$NON-NLS-1$

		DeleteResourcesDescriptor descriptor =
				(DeleteResourcesDescriptor) contribution.createDescriptor();
		// Follows the project-contents flag of the delete that triggered this participant.
		descriptor.setDeleteContents(getArguments().getDeleteProjectContents());
		descriptor.setResources(new IResource[] { mMetadataFile });

		RefactoringStatus refactoringStatus = new RefactoringStatus();
		Refactoring refactoring = descriptor.createRefactoring(refactoringStatus);

		RefactoringStatus checkInitialConditions = refactoring.checkInitialConditions(pm);

		// The delegated change is used only if both initial and final conditions are OK. Otherwise
		// the plain DeleteResourceChange below is used.
		if( checkInitialConditions.isOK() )
		{
			RefactoringStatus checkFinalConditions = refactoring.checkFinalConditions(pm);
			if( checkFinalConditions.isOK() )
			{
				subChange = refactoring.createChange(pm);
			}
		}
		Change result;
		if( subChange != null )
		{
			if( subChange instanceof CompositeChange &&
					((CompositeChange) subChange).getChildren().length == 0 )
			{
				// Empty composite change; can't be removed by core.
				subChange = new DeleteResourceChange(mMetadataFile.getFullPath(), true);

			}
			result = subChange;
		}
		else
		{
			// Fallback when the conditions failed or no change was created.
			result = new DeleteResourceChange(mMetadataFile.getFullPath(), true);
		}

		return result;
	}

	/**
	 * Returns the name of the participant.
	 */
	@Override
	public String getName()
	{
		return Messages.getString("DeleteResourceMetadataParticipant.ResourceMetadataDeletionRefactoring"); //$NON-NLS-1$
	}

	/**
	 * Decides whether this participant should participate in the deletion of the element.
	 *
	 * @param element
	 * @return true if the metadata file exists and is not already being deleted, otherwise false
	 */
	@Override
	protected boolean initialize(Object element)
	{
		// Only files take part, and only if their metadata file exists. mMetadataFile is assigned
		// even when false is returned.
		if( element instanceof IFile )
		{
			IFile file = (IFile) element;

			mMetadataFile = MetadataLoader.getResourceMetadataFile(file);
			if( mMetadataFile.exists() )
			{
				// A metadata file the processor already deletes is skipped, so it is not deleted
				// twice.
				Object[] processedElements = getProcessor().getElements();
				// skip all elements which are already in this refactoring process
				for( Object pElement : processedElements )
				{
					if( mMetadataFile.equals(pElement) )
					{
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
}
