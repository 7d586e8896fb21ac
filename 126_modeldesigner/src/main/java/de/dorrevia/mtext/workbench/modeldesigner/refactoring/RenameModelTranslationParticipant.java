/*
 * When a model file is renamed to a name ending in .mtxm, renames its translation files to follow
 * the new base name. initialize strips the suffix, looks up the translations and builds the new
 * names in the same order. createChange pairs the names with the translations by index, giving one
 * RenameResourceChange or a composite of them.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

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

public class RenameModelTranslationParticipant extends RenameParticipant {
	private List<CommonPlugin.TranslationFileInfo> mTranslations;
	/**
	 * The list is index-aligned with mTranslations and is filled only when initialize returns
	 * true.
	 */
	private List<String> mNewNames;

	public RenameModelTranslationParticipant() {
	}

	@Override
	protected boolean initialize(Object element) {
		if (element instanceof IFile) {
			IFile file = (IFile) element;
			if (WorkbenchResourceType.MODEL.equals(WorkbenchResourceType.getResourceType(file))) {
				// XY file has been renamed to MN
				String newName = this.getArguments().getNewName();
				// Only the lower-cased name is checked, so "Report.MTXM" also passes; cutting by
				// the suffix length still leaves "Report".
				if (newName.toLowerCase().endsWith(".mtxm")) {
					newName = newName.substring(0, newName.length() - ".mtxm".length());
					try {
						mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, ".mtxm");
					} catch (CoreException e) {
						return false;
					}
					if (!mTranslations.isEmpty()) {
						mNewNames = new ArrayList<String>();
						for (CommonPlugin.TranslationFileInfo translation : mTranslations) {
							// For example, a new name of Report.mtxm with locale name en gives
							// Report_en.translation.
							mNewNames.add(newName + "_" + translation.getLocaleName() + ".translation");
						}
						return true;
					}
				}
			}
		}
		// A non-file element, another resource type, a missing suffix, a failed lookup or an empty
		// translation list all decline, so createChange never sees an empty list.
		return false;
	}

	@Override
	public String getName() {
		return Messages.getString("RenameModelTranslationParticipant.Name");
	}

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor arg0, CheckConditionsContext arg1)
			throws OperationCanceledException {
		return null;
	}

	@Override
	public Change createChange(IProgressMonitor arg0) throws CoreException, OperationCanceledException {
		// A single translation yields a plain rename change; two or more are grouped under a
		// composite named after the participant.
		if (mTranslations.size() == 1) {
			CommonPlugin.TranslationFileInfo file = mTranslations.get(0);
			return new RenameResourceChange(file.getFile().getFullPath(), mNewNames.get(0));
		} else {
			CompositeChange result = new CompositeChange(Messages.getString("RenameModelTranslationParticipant.Name"));
			for (int i = 0; i < mTranslations.size(); i++) {
				CommonPlugin.TranslationFileInfo file = mTranslations.get(i);
				result.add(new RenameResourceChange(file.getFile().getFullPath(), mNewNames.get(i)));
			}
			return result;
		}
	}
}
