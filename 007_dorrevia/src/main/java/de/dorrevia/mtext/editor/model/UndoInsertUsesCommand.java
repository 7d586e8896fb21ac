/*
 * Takes back and replays inserting a uses command. Undo deletes the single position at mPosition,
 * and redo inserts the command there again with the stored font and definition.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation to remove a uses command.
 */
class UndoInsertUsesCommand extends AbstractUndoOperation
{
    //-----------------------------------------------------------------------
	private final int mPosition;
	private final FontData mFont;
	private UsesDef mDef;

    //-----------------------------------------------------------------------
	UndoInsertUsesCommand(boolean inverse, int position, FontData fontData, UsesDef def)
    {
        super(inverse);
		mPosition = position;
		mFont = fontData;
		// Stores a copy taken at construction, so later edits to the caller's definition do not
		// change what redo inserts. def must not be null. The same stored copy is passed on every
		// redo.
		mDef = def.createCopy();
    }
	
    //-----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void executeRedo(Document document)
    {
        document.insertUsesCommand(mPosition, mFont, mDef, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeUndo(Document document)
    {
		document.delete(false, mPosition, 1, false);
    }

	//-----------------------------------------------------------------------
	@Override
	public boolean isGroupable()
	{
		return false;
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
