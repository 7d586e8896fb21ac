/*
 * Records a width change of a table cell found by tree path. When mCellOnly is set, only the
 * cell's outer width is written; otherwise setCellWidth is called with the stored column. Undo
 * uses the original width and redo the new one.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation for the {@link Document#setCellWidth(int, TableCell, int, boolean)}.
 */
public class UndoSetCellWidth extends AbstractUndoOperation implements UndoRedoOperation {

	private final int mColumn;
	private final IntArray mTarget;
	private final int mOriginalWidth;
	private final int mNewWidth;
	private final boolean mCellOnly;


	/**
	 * The internal constructor.
	 */
	UndoSetCellWidth(
		boolean inverse,
		int column,
		TableCell target,
		int originalWidth,
		int newWidth,
		boolean cellOnly)
	{
		super(inverse);

		mColumn = column;
		mTarget = IntArray.buildTreePath(target);
		// A width of 0 is stored as Integer.MIN_VALUE and other values unchanged, e.g. 0 becomes
		// MIN_VALUE and 120 stays 120; replay passes the stored value.
		mOriginalWidth = originalWidth == 0 ? Integer.MIN_VALUE : originalWidth;
		mNewWidth = newWidth == 0 ? Integer.MIN_VALUE : newWidth;
		mCellOnly = cellOnly;
	}


	/**
	 * Specifies that this kind of undo operations maybe grouped.
	 */
	@Override
	public int internalGetUndoGroup() {
		return UndoManager.UNDO_SECTION_PROPERTY_CHANGE;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeRedo(Document document) {
		TableCell cell = (TableCell) document.getElementAt(mTarget);
		// Both branches pass the same stored width; they differ only in whether the document's
		// setCellWidth with the column is involved.
		if (mCellOnly) {
			cell.setOuterWidth(mNewWidth);
		} else {
			document.setCellWidth(mColumn, cell, mNewWidth, false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeUndo(Document document) {
		TableCell cell = (TableCell) document.getElementAt(mTarget);
		if (mCellOnly) {
			cell.setOuterWidth(mOriginalWidth);
		} else {
			document.setCellWidth(mColumn, cell, mOriginalWidth, false);
		}
	}

}
