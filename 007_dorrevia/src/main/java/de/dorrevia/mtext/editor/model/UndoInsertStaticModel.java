/*
 * Takes back and replays the insertion of a static model mark identified by a section URI. Undo
 * deletes the one position at mPosition, and redo inserts the mark there again with the stored URI
 * and font.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation to remove a static model mark.
 */
public class UndoInsertStaticModel extends AbstractUndoOperation implements UndoRedoOperation
{
    //-----------------------------------------------------------------------
    private final int mPosition;
    private final FontData mFont;
	private final String mStaticSectionUri;

    //-----------------------------------------------------------------------
	UndoInsertStaticModel(boolean inverse, int position, String staticSectionUri, FontData fontData)
    {
        super(inverse);
		mPosition = position;
		mFont = fontData;
		mStaticSectionUri = staticSectionUri;
    }

	
    //-----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void executeRedo(Document document)
    {
        document.insertStaticModelMark(mPosition, mStaticSectionUri, mFont);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeUndo(Document document)
    {
        document.delete(false, mPosition, 1, false);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int internalGetUndoGroup()
    {
        return 2;
    }

	//-----------------------------------------------------------------------
	@Override
	public boolean isGroupable()
	{
		// Returns true, unlike the other single-mark operations here such as UndoInsertVariable
		// and UndoInsertUsesCommand, which return false.
		return true;
	}
}
