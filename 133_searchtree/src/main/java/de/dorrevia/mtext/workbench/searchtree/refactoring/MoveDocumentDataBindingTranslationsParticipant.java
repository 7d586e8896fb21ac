/*
 * Extends a move refactoring so the translation files of a document data binding move along with
 * it. initialize decides whether to take part: the element has to be a data-binding file moved
 * into a container, and at least one of its translation files must not already be moved by the
 * processor. createChange then moves the remaining files into the same destination. Both fields
 * are set only in initialize and are read by createChange.
 */
package de.dorrevia.mtext.workbench.searchtree.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.searchtree.Messages;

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

public class MoveDocumentDataBindingTranslationsParticipant extends MoveParticipant {

	/**
	 * Translation files still to be moved; set in initialize, where files the processor moves
	 * itself are removed.
	 */
	private List<CommonPlugin.TranslationFileInfo> mTranslations;
	private IContainer mDestination;
	
	/**
	 * Returns true only for an IFile of type DOCUMENT_DATA_BINDING with a container destination
	 * and at least one remaining translation file; any other element, or a CoreException while
	 * listing translations, disables the participant.
	 */
	protected boolean initialize(Object element) {
		if (element instanceof IFile) {
			IFile file = (IFile) element;
			Object destination = getArguments().getDestination();
			WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
			if(WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(resourceType)) {
				if(destination instanceof IContainer) {
					this.mDestination = (IContainer)destination;
					try {
						// Translations are looked up for the file with the ".dataBinding" suffix.
						mTranslations = CommonPlugin.getInstance().getAvailableTranslations(file, ".dataBinding");
						Object[] processedElements = getProcessor().getElements();
						for(Object pElement : processedElements) {
							// skip translation files that are already moved by the processor itself
							mTranslations.removeIf(info -> pElement.equals(info.getFile()));
						}
					} catch (CoreException e) {
						return false;
					}
					
					// With nothing left to move, returning false keeps createChange from being
					// called on an empty list.
					return !mTranslations.isEmpty();
				}
			}
		}
		return false;
	}

	@Override
	public String getName() {
		return Messages.getString("MoveDocumentDataBindingTranslationsParticipant_Name");
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
		return null;
	}

	/**
	 * A single file gets a bare MoveResourceChange; two or more are wrapped in a CompositeChange
	 * named like the participant, each moving into mDestination.
	 */
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		if(mTranslations.size() == 1) {
			return new MoveResourceChange(mTranslations.get(0).getFile(), mDestination);
		}
		else {
			CompositeChange result = new CompositeChange(Messages.getString("MoveDocumentDataBindingTranslationsParticipant_Name"));
			for(CommonPlugin.TranslationFileInfo info : mTranslations) {
				result.add(new MoveResourceChange(info.getFile(), mDestination));
			}
			return result;
		}
	}

}
