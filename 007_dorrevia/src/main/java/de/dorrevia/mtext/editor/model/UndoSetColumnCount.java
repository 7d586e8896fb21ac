package de.dorrevia.mtext.editor.model;

/**
 * Undo operation for the manual column break of a document section.
 */
class UndoSetColumnCount extends AbstractUndoOperation implements UndoRedoOperation {

	/**
	 * Path instead of a reference, so the section is found again in the document at each undo or
	 * redo.
	 */
	private final IntArray mTarget;
	private final boolean mOldManualColumnBreak;
	private final boolean mNewManualColumnBreak;


	/**
	 * Creates a new undo operation.
	 *
	 * @param target the target for the
	 * {@link de.dorrevia.mtext.editor.model.DocumentSection#setManualColumnBreak(boolean)} method.
	 * @param oldManualColumnBreak the original value.
	 * @param newManualColumnBreak the value to set.
	 *
	 * @see de.dorrevia.mtext.editor.model.DocumentSection#setManualColumnBreak(boolean)
	 */
	UndoSetColumnCount(
		AbstractDocumentSection target,
		boolean oldManualColumnBreak,
		boolean newManualColumnBreak)
	{
		// Always created non-inverse.
		super(false);

		mTarget = IntArray.buildTreePath(target);
		mOldManualColumnBreak = oldManualColumnBreak;
		mNewManualColumnBreak = newManualColumnBreak;
	}


	/**
	 * Specifies that this kind of undo operations maybe grouped.
	 */
	@Override
	public int internalGetUndoGroup() {
		return UndoManager.UNDO_ATTRIBUTE_CHANGE;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeRedo(Document document) {
		Element section = document.getElementAt(mTarget);
		// Only a DocumentSection is changed. Any other element at the path leaves the operation
		// without effect, in both directions.
		if (section instanceof DocumentSection) {
			((DocumentSection) section).setManualColumnBreak(mNewManualColumnBreak);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeUndo(Document document) {
		Element section = document.getElementAt(mTarget);
		if (section instanceof DocumentSection) {
			((DocumentSection) section).setManualColumnBreak(mOldManualColumnBreak);
		}
	}

}
