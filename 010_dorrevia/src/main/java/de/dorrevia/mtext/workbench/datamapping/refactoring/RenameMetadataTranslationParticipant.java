/*
 * Takes part in renaming a file so that each translation file of its metadata is renamed to follow
 * the new name. initialize derives the new metadata file name, lists the available translations
 * and builds a parallel list of new names, where index i belongs to translation i. createChange
 * pairs the two lists by index into RenameResourceChange objects. The participant stays off when
 * the new name is empty, listing translations fails or no translations exist.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;

public class RenameMetadataTranslationParticipant extends RenameParticipant
{
	private List<CommonPlugin.TranslationFileInfo> mTranslations;
	/**
	 * Parallel to mTranslations: same length and order, filled in the same loop.
	 */
	private List<String> mNewNames;

	@Override
	protected boolean initialize(Object element)
	{
		if(element instanceof IFile)
		{
			final IFile file = (IFile) element;
			final IFile metadataFile = MetadataLoader.getResourceMetadataFile(file);
			
			String newName = getArguments().getNewName();
			if(StringUtilities.isEmpty(newName) == false)
			{
				newName = MetadataBuilder.getResourceMetadataFileName(newName);
				
				try
				{
					// A CoreException while listing translations disables the participant instead
					// of failing the rename.
					mTranslations = CommonPlugin.getInstance().getAvailableTranslations(metadataFile, "");
				}
				catch (CoreException e)
				{
					return false;
				}
				
				if(mTranslations.isEmpty() == false)
				{						
					mNewNames = new ArrayList<String>();
					for(final CommonPlugin.TranslationFileInfo translation : mTranslations)
						mNewNames.add(newName + "_" + translation.getLocaleName() + ".translation");
					return true;
				}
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
		// A single translation gets a plain rename. Several are grouped in one CompositeChange,
		// each matched to its new name by index.
		if(mTranslations.size() == 1)
		{
			CommonPlugin.TranslationFileInfo file = mTranslations.get(0);
			return new RenameResourceChange(file.getFile().getFullPath(), mNewNames.get(0));
		}
				
		final CompositeChange result = new CompositeChange(Messages.getString("RenameMetadataTranslationParticipant.Name"));
		for(int i=0; i<mTranslations.size(); i++)
		{
			final CommonPlugin.TranslationFileInfo file = mTranslations.get(i);
			result.add(new RenameResourceChange(file.getFile().getFullPath(), mNewNames.get(i)));
		}
			
		return result;
	}

}
