/*
 * Takes back and replays the insertion of a script command at a fixed position. Undo removes the
 * single position at mPosition. Redo calls insertScriptCommand again with the stored font and
 * script definition, so a redo after an undo puts the command back at the same offset.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation to remove a script command.
 */
public class UndoInsertScriptCommand extends AbstractUndoOperation
{
    //-----------------------------------------------------------------------
    private final int mPosition;
    private final FontData mFont;
	private ScriptDef mScriptDef;

    //-----------------------------------------------------------------------
	UndoInsertScriptCommand(boolean inverse, int position, FontData fontData, ScriptDef scriptDef)
    {
        super(inverse);
		mPosition = position;
		mFont = fontData;
		mScriptDef = scriptDef;
    }

	
    //-----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void executeRedo(Document document)
    {
        document.insertScriptCommand(mPosition, mFont, mScriptDef, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeUndo(Document document)
    {
		// A length of 1 treats the whole command as one position in the text.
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
