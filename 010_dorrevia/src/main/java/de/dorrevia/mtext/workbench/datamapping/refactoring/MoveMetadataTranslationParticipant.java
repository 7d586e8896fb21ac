/*
 * Takes part in moving a file so that the translation files of that file's metadata move to the
 * same destination container. initialize finds the metadata file for the moved file, asks the
 * plugin for its available translations and drops any translation already among the elements being
 * moved. It enables the participant only if at least one translation remains. createChange then
 * uses the list and the destination stored there.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;
import org.eclipse.ltk.core.refactoring.resource.MoveResourceChange;

public class MoveMetadataTranslationParticipant extends MoveParticipant
{
	/**
	 * Translation files still to move, filled in initialize and non-empty whenever initialize
	 * returned true.
	 */
	private List<CommonPlugin.TranslationFileInfo> mTranslations;
	private IContainer mDestination;

	@Override
	protected boolean initialize(Object element)
	{
		if(element instanceof IFile)
		{
			final IFile file = (IFile) element;
			final IFile metadataFile = MetadataLoader.getResourceMetadataFile(file);

			final Object destination = getArguments().getDestination();
			if(destination instanceof IContainer)
			{
				mDestination = (IContainer) destination;
				
				try
				{
					// A CoreException while listing translations disables the participant instead
					// of failing the whole move.
					mTranslations = CommonPlugin.getInstance().getAvailableTranslations(metadataFile, "");
				}
				catch (CoreException e)
				{
					return false;
				}

				// Remove translation files which are also involved in the move operation
				if(mTranslations.isEmpty() == false)
				{
					// A translation the processor already moves is dropped to avoid a second move
					// of the same file. If the moved element was the only translation, the list
					// becomes empty and initialize returns false.
					for(final Object pElement : getProcessor().getElements())
						mTranslations.removeIf(info -> pElement.equals(info.getFile()));
				}
				return !mTranslations.isEmpty();
			}
		}
		return false;
	}

	@Override
	public String getName()
	{
		return Messages.getString("RenameMetadataTranslationParticipant.Name");
	}

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException
	{
		return null;
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		// A single translation gets a plain MoveResourceChange. Several are grouped under one
		// named CompositeChange, one move per file, all into the same destination.
		if(mTranslations.size() == 1)
			return new MoveResourceChange(mTranslations.get(0).getFile(), mDestination);
				
		final CompositeChange result = new CompositeChange(Messages.getString("MoveMetadataTranslationsParticipant_Name"));
		for(final CommonPlugin.TranslationFileInfo info : mTranslations)
		{
			final IFile file = info.getFile();
			result.add(new MoveResourceChange(file, mDestination));
		}
		return result;
	}
}
