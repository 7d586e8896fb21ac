/*
 * When a model file is moved into a container, moves its translation files to the same
 * destination. initialize looks up the model's translations and removes any that the refactoring
 * already moves itself. It takes part only if some translations remain. createChange then builds
 * one MoveResourceChange, or a composite of them, from the state that initialize stored.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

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

public class MoveModelTranslationsParticipant extends MoveParticipant {
	/**
	 * This is set only by initialize; createChange relies on it being non-empty, which holds
	 * whenever initialize returned true.
	 */
	private List<CommonPlugin.TranslationFileInfo> mTranslations;
	private IContainer mDestination;

	public MoveModelTranslationsParticipant() {
	}

	@Override
	protected boolean initialize(Object element) {
		if (element instanceof IFile) {
			IFile file = (IFile) element;
			Object destination = this.getArguments().getDestination();
			if (WorkbenchResourceType.MODEL.equals(WorkbenchResourceType.getResourceType(file))
					&& (destination instanceof IContainer)) {
				mDestination = (IContainer) destination;
				// Model file has been moved to new location
				try {
					mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, ".mtxm");
					// Translation files that are already among the refactoring's own elements are
					// removed, so none of them is moved twice.
					for (Object element2 : this.getProcessor().getElements()) {
						mTranslations.removeIf(info -> element2.equals(info.getFile()));
					}
				} catch (CoreException e) {
					// A failed lookup makes the participant decline instead of reporting an error.
					return false;
				}
				return (!mTranslations.isEmpty());
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public String getName() {
		return Messages.getString("MoveModelTranslationsParticipant.Name");
	}

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor arg0, CheckConditionsContext arg1)
			throws OperationCanceledException {
		return null;
	}

	@Override
	public Change createChange(IProgressMonitor arg0) throws CoreException, OperationCanceledException {
		// A single translation gives a plain move change; two or more are wrapped in a composite
		// that carries the participant's name.
		if (mTranslations.size() == 1) {
			return new MoveResourceChange(mTranslations.get(0).getFile(), mDestination);
		} else {
			CompositeChange result = new CompositeChange(Messages.getString("MoveModelTranslationsParticipant.Name"));
			for (CommonPlugin.TranslationFileInfo info : mTranslations) {
				result.add(new MoveResourceChange(info.getFile(), mDestination));
			}
			return result;
		}
	}
}
