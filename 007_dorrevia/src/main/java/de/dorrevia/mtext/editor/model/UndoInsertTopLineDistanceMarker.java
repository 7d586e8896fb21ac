/*
 * Takes back and replays inserting a top line distance marker. Undo deletes the one position at
 * mPosition, and redo inserts a marker built from the stored font and distance.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation to remove an inserted top line distance marker.
 */
public class UndoInsertTopLineDistanceMarker extends AbstractUndoOperation
{
	//-----------------------------------------------------------------------
    private final int mPosition;
    private final FontData mFontData;
	private final int mDistance;

	//-----------------------------------------------------------------------
	public UndoInsertTopLineDistanceMarker(boolean inverse, int position, FontData fontData, int distance)
	{
        super(inverse);
		mPosition = position;
		mFontData = fontData;
        mDistance = distance;
	}

    //-----------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeRedo(Document document)
	{
		// Each redo creates a new TopLineDistanceMarker object rather than reusing one instance.
		document.insertTopLineDistanceMarker(mPosition, new TopLineDistanceMarker(mFontData, mDistance));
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
		// Group 3, a value no other operation here reports.
		return 3;
	}
}
