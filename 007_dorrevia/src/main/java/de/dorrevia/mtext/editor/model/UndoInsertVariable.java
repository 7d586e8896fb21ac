/*
 * Takes back and replays inserting a variable. Undo removes one position at mPosition. Redo calls
 * insertVariable with the stored name, font and predefined value, so the variable returns at the
 * same offset.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation to remove a variable.
 */
public class UndoInsertVariable extends AbstractUndoOperation implements UndoRedoOperation
{
    //-----------------------------------------------------------------------
    private int mPosition;
    private VariableName mName;
    private FontData mFont;
    /**
     * Passed to insertVariable on redo exactly as recorded; the constructor does no null check, so
     * a null value is handed on as null.
     */
    private String mPredefinedValue;

    //-----------------------------------------------------------------------
    UndoInsertVariable(boolean inverse, int position, VariableName name, FontData font, String predefinedValue)
    {
        super(inverse);
        mPosition = position;
        mName = name;
        mFont = font;
        mPredefinedValue = predefinedValue;
    }

    //-----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void executeRedo(Document document)
    {
        document.insertVariable(mPosition, mName, mFont, false, mPredefinedValue);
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
