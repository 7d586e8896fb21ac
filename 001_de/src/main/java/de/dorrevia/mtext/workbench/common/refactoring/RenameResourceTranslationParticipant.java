/*
 * Renames a file's translation files along with the file itself, when the file's resource type
 * appears in the translations type map and its new name keeps that type's extension. initialize
 * asks CommonPlugin for the available translations and derives each translation's new name through
 * RefactoringTranslationsUtils.getBaseName, storing the pairs in mNewNames. createChange turns
 * that list into rename changes, so initialize must have run and returned true first.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;

public class RenameResourceTranslationParticipant extends RenameParticipant {
	/**
	 * Pairs one translation file with the name it is to be renamed to.
	 */
	static class NewName {
		CommonPlugin.TranslationFileInfo mTranslationFileInfo;
		String mNewName;
		NewName(CommonPlugin.TranslationFileInfo translationFileInfo, String newName) {
			this.mTranslationFileInfo = translationFileInfo;
			this.mNewName = newName;
		}
	}
	
	/**
	 * Built by initialize and read by createChange; it stays empty whenever initialize returns
	 * false.
	 */
	private List<NewName> mNewNames;
				
	protected boolean initialize(Object element) {
		// Resetting here means any path that skips the translation loop ends with an empty list
		// and a false result at the bottom.
		mNewNames = new ArrayList<>();
		if (element instanceof IFile) {
			IFile file = (IFile) element;
			WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
			RefactoringTranslationsUtils.Type type = RefactoringTranslationsUtils.TYPE_MAP.get(resourceType);
			if( type != null ) {
				String newName = getArguments().getNewName();
				String extension = type.mExtension;
				// The suffix test ignores case, so "Doc.EXT" passes for an extension "ext"; a
				// rename that changes the extension leaves nothing to do.
				if (newName.toLowerCase().endsWith(extension.toLowerCase())) {
					List<CommonPlugin.TranslationFileInfo> translations;
					try {
						translations = CommonPlugin.getInstance().getAvailableTranslations(file, null);
					} catch (CoreException e) {
						// A failure to list translations turns the participant off instead of
						// failing the whole rename.
						return false;
					}
					if (!translations.isEmpty()) {
						mNewNames = new ArrayList<>();
						for (CommonPlugin.TranslationFileInfo translationInfo : translations) {
							// Each translation's name is derived from the primary file's new name,
							// one entry per available translation.
							String transNewName = RefactoringTranslationsUtils.getBaseName(newName, translationInfo);
							mNewNames.add(new NewName(translationInfo, transNewName));
						}
						return true;
					}
				}
			}
		}
		return !mNewNames.isEmpty();
	}

	public String getName() {
		return Messages.getString("RenameResourceTranslationParticipant.Name");
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
			throws OperationCanceledException {
		return null;
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		// A single translation becomes a plain rename change; two or more are grouped under a
		// composite named like the participant.
		if (mNewNames.size() == 1) {
			NewName newName = mNewNames.get(0);
			CommonPlugin.TranslationFileInfo file = newName.mTranslationFileInfo;
			IPath fullPath = file.getFile().getFullPath();
			return new RenameResourceChange(fullPath, newName.mNewName);
		} else {
			CompositeChange result = new CompositeChange(Messages.getString("RenameResourceTranslationParticipant.Name"));
			for (NewName newNameInfo : mNewNames) {
				CommonPlugin.TranslationFileInfo file = newNameInfo.mTranslationFileInfo;
				IPath fullPath = file.getFile().getFullPath();
				result.add(new RenameResourceChange(fullPath, newNameInfo.mNewName));
			}
			return result;
		}
	}

}
