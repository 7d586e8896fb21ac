/*
 * Takes back and replays the insertion of a text string. Undo deletes as many positions as the
 * string has characters, starting at mPosition, and redo inserts the same string there again with
 * the stored font.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertString extends AbstractUndoOperation implements UndoRedoOperation
{
	//-----------------------------------------------------------------------
	private int mPosition;
	/**
	 * Its length sets the undo span: "abc" inserted at 10 removes positions 10 to 12, and an empty
	 * string gives a delete of length 0.
	 */
	private String mString;
	private FontData mFont;
	
	//-----------------------------------------------------------------------
	UndoInsertString(boolean inverse, int position, String string, FontData font)
	{
		super(inverse);
		mPosition = position;
		mString = string;
		mFont = font;
	}
	
	//-----------------------------------------------------------------------
	// executeRedo method
	@Override
	public void executeRedo(Document document)
	{
		// redo insert of string
		document.insertString(mPosition, mString, mFont, false);
	}

    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
		// undo insert of string
		document.delete(false, mPosition, mString.length(), false);
    }
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int internalGetUndoGroup()
	{
		// Group 5, whereas most insert operations here report 2.
		return 5;
	}
}
