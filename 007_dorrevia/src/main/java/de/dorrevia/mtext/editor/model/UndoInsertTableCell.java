/*
 * Takes back and replays inserting a table cell. Two positions are kept. Redo calls
 * insertTableCell at the insertion position with the stored side, width, cascade flag and cell
 * properties. Undo calls deleteTableCell at the separate deletion position that the caller
 * supplied.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation to reverse the insert of a table cell.
 */
public class UndoInsertTableCell extends AbstractUndoOperation implements UndoRedoOperation
{
	//-----------------------------------------------------------------------
    private final int mInsertionPosition;
    private final boolean mInsertBefore;
	private final int mDeletionPosition;
	private final int mCellWidth;
	private final boolean mRedoCascades;
	private final InsertCellProperties mCellProps;
	
	//-----------------------------------------------------------------------
	public UndoInsertTableCell(boolean inverse,
	                           int insertionPosition, boolean insertBefore, int cellWidth,
	                           int deletionPosition, boolean redoCascades, InsertCellProperties props)
	{
		super(inverse);
		mInsertionPosition = insertionPosition;
		mInsertBefore = insertBefore;
		mDeletionPosition = deletionPosition;
		// A width of 0 is stored as Integer.MIN_VALUE, so redo passes MIN_VALUE instead of 0; any
		// other width, say 150, is stored unchanged.
		mCellWidth = cellWidth == 0 ? Integer.MIN_VALUE : cellWidth;
		mRedoCascades = redoCascades;
		mCellProps = props;
	}
	
	//-----------------------------------------------------------------------
	// executeRedo method
	@Override
	public void executeRedo(Document document)
	{
		// redo insert of cell to table
		document.insertTableCell(mInsertionPosition, mInsertBefore, mCellWidth, false, mRedoCascades, mCellProps);
	}

    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
		// undo insert of cell
		document.deleteTableCell(mDeletionPosition, false, false);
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
