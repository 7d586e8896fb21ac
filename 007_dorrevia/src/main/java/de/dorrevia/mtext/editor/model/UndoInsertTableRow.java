/*
 * Takes back and replays inserting a table row. The constructor keeps the insertion point and side
 * for redo, a separate deletion position for undo, and the row's attributes: background colour,
 * header and footer membership, binding to the neighbouring rows, and paragraph style. Redo passes
 * all of these to insertTableRow, so the re-created row gets the same attributes. Undo deletes the
 * row at the deletion position through deleteTableRowInternal.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

/**
 * Undo operation to undo the insert or delete of a table row.
 */
public class UndoInsertTableRow extends AbstractUndoOperation implements UndoRedoOperation
{
	//-----------------------------------------------------------------------
	private final FontData mFont;
    private final int mInsertionPosition;
    private final boolean mInsertBefore;
	/**
	 * Kept apart from mInsertionPosition because undo deletes at this offset while redo inserts at
	 * the other one.
	 */
	private final int mDeletionPosition;
	/**
	 * This field and the five after it go to insertTableRow unchanged on every redo; undo does not
	 * read them.
	 */
	private final Color mBackgroundColor;
	private final boolean mInHeader;
	private final boolean mInFooter;
	private final boolean mBindWithNext;
	private final boolean mBindWithPrevious;
	private final String mParagraphStyle;

	//-----------------------------------------------------------------------
	public UndoInsertTableRow(boolean inverse,
	                          int insertionPosition, FontData font, boolean insertBefore,
	                          int deletionPosition,
	                          Color backgroundColor, boolean inHeader, boolean inFooter,
	                          boolean bindWithNext, boolean bindWithPrevious,
	                          String paragraphStyle)
	{
		super(inverse);
		mInsertionPosition = insertionPosition;
		mInsertBefore = insertBefore;
		mFont = font;
		mDeletionPosition = deletionPosition;
		mBackgroundColor = backgroundColor;
		mInHeader = inHeader;
		mInFooter = inFooter;
		mBindWithNext = bindWithNext;
		mBindWithPrevious = bindWithPrevious;
		mParagraphStyle = paragraphStyle;
	}
	
	//-----------------------------------------------------------------------
	// executeRedo method
	@Override
	public void executeRedo(Document document)
	{
		// redo insert of row to table
		document.insertTableRow(mInsertionPosition, mFont, mInsertBefore, null, false, false,
		                        mBackgroundColor, mInHeader, mInFooter,
		                        mBindWithNext, mBindWithPrevious, mParagraphStyle);
	}

    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
		// undo insert of row
		document.deleteTableRowInternal(mDeletionPosition, false, false, false);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int internalGetUndoGroup()
	{
		return 2;
	}
}
