/*
 * A complex operation that also carries two lists of integer indexes, one for redo and one for
 * undo, which callers store and read back; the shown code never reads them itself, and each
 * constructor only forwards to ComplexOperation.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

import java.util.List;

public class UIContributionComplexOperation extends ComplexOperation {

	/**
	 * Null until storeRedoIndexes is called, and likewise mUndoIndexes until storeUndoIndexes.
	 */
	private List<Integer> mRedoIndexes;
	private List<Integer> mUndoIndexes;

	public UIContributionComplexOperation(boolean inverted) {
		super(inverted);
	}

	public UIContributionComplexOperation(boolean inverted, boolean multiselect) {
		super(inverted, multiselect);
	}

	public UIContributionComplexOperation(boolean inverted, TreePosition position, TreePosition change) {
		super(inverted, position, change);
	}

	public UIContributionComplexOperation(boolean inverted, TextSelection selection, TreePosition change) {
		super(inverted, selection, change);
	}

	public UIContributionComplexOperation(boolean inverted, TextSelection selection,
			TextSelection selectionAfter) {
		super(inverted, selection, selectionAfter);
	}

	public List<Integer> getRedoIndexes() {
		return mRedoIndexes;
	}

	public List<Integer> getUndoIndexes() {
		return mUndoIndexes;
	}

	/**
	 * The list is kept by reference, not copied, so later changes the caller makes to it show
	 * through getRedoIndexes.
	 */
	public void storeRedoIndexes(List<Integer> list) {
		mRedoIndexes = list;
	}

	public void storeUndoIndexes(List<Integer> list) {
		mUndoIndexes = list;
	}

}
