/*
 * Takes part in moving a file so that its resource metadata file moves along into the same
 * destination container. initialize stores the metadata file and the destination, and enables the
 * participant only when the metadata file exists, is not itself among the moved elements and the
 * destination is a container. createChange then builds a single MoveResourceChange from those
 * stored fields.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.Messages;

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

public class MoveResourceMetadataParticipant extends MoveParticipant
{
	private IFile mMetadataFile;
	private IContainer mDestination;

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
	{
		return null;
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		// The refactoring framework calls this only on participants whose initialize returned
		// true, so both fields are set here.
		return new MoveResourceChange(mMetadataFile, mDestination);
	}

	@Override
	public String getName()
	{
		return Messages.getString("MoveResourceMetadataParticipant.MoveResourceMetadata");
	}

	@Override
	protected boolean initialize(Object element)
	{
		if(element instanceof IFile)
		{
			final IFile file = (IFile) element;
			mMetadataFile = MetadataLoader.getResourceMetadataFile(file);
			if(mMetadataFile.exists())
			{
				// Check whether the metadata file is also moved
				for(final Object pElement : getProcessor().getElements())
				{
					// If the metadata file is already one of the moved elements, the processor
					// moves it itself. A second change here would try to move it again.
					if(mMetadataFile.equals(pElement))
						return false;
				}

				// Use the destination to determine the new target directory
				final Object destination = getArguments().getDestination();
				if(destination instanceof IContainer)
				{
					mDestination = (IContainer) destination;
					return true;
				}
			}
		}
		return false;
	}
}
