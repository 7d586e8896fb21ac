/*
 * Takes part in renaming a file so that its resource metadata file is renamed to match. initialize
 * enables the participant only when the metadata file exists, differs from the renamed file and
 * the new name is non-empty. It stores the metadata file's full path and the metadata file name
 * derived from the new name, and createChange turns those into one RenameResourceChange.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.Messages;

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

public class RenameMetadataParticipant extends RenameParticipant
{
	private String mNewName;
	private IPath mMetadataPath;

	@Override
	protected boolean initialize(Object element)
	{
		if(element instanceof IFile)
		{
			final IFile file = (IFile) element;
			final IFile propertyFile = MetadataLoader.getResourceMetadataFile(file);
			// When the renamed file is itself the metadata file, the participant stays off, so no
			// second rename of the same file is created.
			if(propertyFile != null && !propertyFile.equals(file))
			{
				if(propertyFile.exists())
				{
					mMetadataPath = propertyFile.getFullPath();
					final String newName = getArguments().getNewName();
					if(StringUtilities.isEmpty(newName) == false)
					{
						// The target name is derived from the resource's new name by the same
						// builder method used for metadata file names, so the metadata file keeps
						// the naming pattern tied to its resource.
						mNewName = MetadataBuilder.getResourceMetadataFileName(newName);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public String getName()
	{
		return Messages.getString("RenameMetadataParticipant.RenameMetadata");
	}

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
	{
		return null;
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		return new RenameResourceChange(mMetadataPath, mNewName);
	}


}
