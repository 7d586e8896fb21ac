/*
 * Contributes link updates when resources are copied into a container, building the change through
 * UpdateLinksParticipantHelper. initialize records the destination, the copied resource and, if
 * the processor's refactoring is a CopyResourcesRefactoring, that refactoring. The recorded
 * refactoring then decides how elements are added to the set handed to the helper. In
 * createChange, files reported through addAffectedFiles take precedence over the processor's own
 * element list.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;

@SuppressWarnings({ "deprecation", "restriction" })
public class UpdateLinksCopyParticipant extends CopyParticipant {
	private CopyResourcesRefactoring mCurrentCopyRefactoring;
	private IResource mElementResource;
	private IContainer mDestinationContainer;
	private UpdateLinksParticipantHelper mHelper;
	// Filled through addAffectedFiles and never cleared, so additions accumulate over the
	// participant's life.
	private Set<IFile> mAffectedFileSet = new HashSet<>();

	@Override
	protected boolean initialize(Object element) {
		Object destination = getArguments().getDestination();
		if (!(destination instanceof IContainer)) {
			return false;
		} else {
			// Without a CopyResourcesRefactoring the field stays null, and the two add methods
			// fall back to plain set insertion.
			if (getProcessor().getRefactoring() instanceof CopyResourcesRefactoring) {
				mCurrentCopyRefactoring = (CopyResourcesRefactoring) getProcessor().getRefactoring();
			}
			mDestinationContainer = (IContainer) destination;
			// The element must be an IResource; any other type makes this cast throw.
			mElementResource = (IResource) element;
			mHelper = new UpdateLinksParticipantHelper(this, mElementResource);
			// Whether the participant takes part depends only on the helper's check of the
			// element.
			boolean valid = mHelper.isValid();
			return valid;
		}
	}

	public String getName() {
		return Messages.getString("UpdateLinksCopyParticipant.Name");
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
			throws OperationCanceledException {
		// No work is reported, so the monitor is closed right away.
		pm.done();
		return null;
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		RefactoringProcessor processor = getProcessor();
		Set<Object> elements = new HashSet<>();
		addNewElement(elements, mElementResource);
		// Because && binds tighter than ||, this reads (affected set non-empty) or (no processor);
		// with no processor and an empty set, only the copied element ends up in the set.
		if (mAffectedFileSet != null && !mAffectedFileSet.isEmpty() || processor == null) {
			addAllNewElements(elements, mAffectedFileSet);
		} else {
			// Otherwise every element the processor is copying joins the set.
			Object[] processorElements = getProcessor().getElements();
			if (processorElements != null) {
				addAllNewElements(elements, new HashSet<Object>(Arrays.asList(processorElements)));
			}
		}
		if (elements.isEmpty() ) {
			// nothing to copy
			return null;
		}
		// The raw Collection cast lets the Object set pass to createCopyChange.
		Change copyChange = mHelper.createCopyChange(mDestinationContainer, (Collection) elements, pm);
		return copyChange;
	}

	// Delegates to the copy refactoring when one was found, so its own rule for adding elements
	// applies.
	private void addNewElement(Set<Object> elements, Object elementToAdd) {
		if (mCurrentCopyRefactoring != null) {
			mCurrentCopyRefactoring.addNewElement(elements, elementToAdd);		
		} else {
			elements.add(elementToAdd);
		}
	}
	
	private void addAllNewElements(Set<Object> elements, Collection<?> elementsToAdd) {
		if (mCurrentCopyRefactoring != null) {
			mCurrentCopyRefactoring.addAllNewElements(elements, elementsToAdd);		
		} else {
			elements.addAll(elementsToAdd);
		}
	}


	// Package-private; it adds to the affected set and never replaces it.
	void addAffectedFiles(Collection<IFile> affectedFiles) {
		mAffectedFileSet.addAll(affectedFiles);
	}
	

}
