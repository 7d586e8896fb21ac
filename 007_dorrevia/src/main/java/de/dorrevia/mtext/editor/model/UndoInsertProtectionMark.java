/*
 * Records the insertion of a single protection mark so it can be taken back and replayed.
 * executeUndo deletes the one position at mPosition. executeRedo inserts the mark there again with
 * the stored font, type and allowed operations. The two calls only cancel each other out while the
 * mark still occupies exactly that one position.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation to reverse the insert of a protection mark. 
 */
public class UndoInsertProtectionMark extends AbstractUndoOperation implements UndoRedoOperation
{
    //-----------------------------------------------------------------------
    int mPosition;
    FontData mFont;
    ProtectionMarkType mType;
    /**
     * The array reference is kept as passed and handed to insertProtectionMark unchanged on every
     * redo.
     */
    private AllowedOperation[] mAllowedOperation;

    //-----------------------------------------------------------------------
    public UndoInsertProtectionMark(boolean inverse, int position,
									FontData font, ProtectionMarkType type,
									AllowedOperation[] allowedOperation)
    {
		super(inverse);
		mPosition = position;
		mFont = font;
		mType = type;
		mAllowedOperation = allowedOperation;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeRedo(Document document)
	{
		// redo insert protection mark
		document.insertProtectionMark(mPosition, mFont, mType, false, mAllowedOperation);
	}
	
    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
		// undo insert protection mark
		document.delete(false, mPosition, 1, false);
    }
	
	//-----------------------------------------------------------------------
	@Override
	public boolean isGroupable()
	{
		// Returns false here, while UndoInsertStaticModel returns true.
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
