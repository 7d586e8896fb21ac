/*
 * Takes back and replays inserting a table column. Redo inserts a column at the fixed insertion
 * position with the stored font, side and width. Undo deletes the column with the stored index at
 * the deletion position. The deletion position is the only value changed after construction,
 * through updateDeletionPosition, so undo uses whatever value was set there last.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation to reverse the insert of a table column.
 */
public class UndoInsertTableColumn extends AbstractUndoOperation implements UndoRedoOperation
{
	//-----------------------------------------------------------------------
	private final FontData mFontData;
    private final int mInsertionPosition;
    private final boolean mInsertBefore;
	private final int mColumnWidth;
    private int mDeletionPosition;
	private int mColumnIndex;

	//-----------------------------------------------------------------------
	public UndoInsertTableColumn(boolean inverse,
	                             int insertionPosition, FontData fontData, boolean insertBefore, int columnWidth,
	                             int deletionPosition, int columnIndex)
	{
		super(inverse);
		mInsertionPosition = insertionPosition;
		mFontData = fontData;
		mInsertBefore = insertBefore;
		mColumnWidth = columnWidth;
		mColumnIndex = columnIndex;
		mDeletionPosition = deletionPosition;
	}

	//-----------------------------------------------------------------------
	void updateDeletionPosition(int deletionPosition)
	{
		// Replaces the position that undo passes to deleteTableColumn; the insertion position used
		// by redo stays fixed.
		mDeletionPosition = deletionPosition;
	}
	
	//-----------------------------------------------------------------------
	// executeRedo method
	@Override
	public void executeRedo(Document document)
	{
		// redo insert of column to table
		document.insertTableColumn(mInsertionPosition, mFontData, mInsertBefore, mColumnWidth, false, false);
	}

    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
	    // undo insert of column
	    document.deleteTableColumn(mDeletionPosition, mColumnIndex);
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
