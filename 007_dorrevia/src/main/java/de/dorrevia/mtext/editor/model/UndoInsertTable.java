/*
 * Takes back and replays the creation of a table. The constructor captures every argument
 * insertTableEx needs, plus a property map. Redo rebuilds the table through insertTableEx and then
 * sets each recorded property on the new table. Undo does not delete by length: findTable climbs
 * from the part at mPosition to the nearest enclosing Table, and that table is removed from its
 * parent section.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Undo operation to undo the create of a table.
 */
public class UndoInsertTable extends AbstractUndoOperation
{
	//-----------------------------------------------------------------------
	private final int mPosition;
	private final FontData mFontData;
	private final int mSpaceBefore;
	private final int mSpaceAfter;
	private final int mLeftInset;
    private final int mRows;
	private final int mCols;
    private final boolean mSplitAtParagraphEnd;
	private final int[] mColWidths;
	private final HashMap<String, Object> mProperties;
	
	//-----------------------------------------------------------------------
	public UndoInsertTable(boolean inverse, int position,
						   boolean splitAtParagraphEnd, FontData font, int leftInset,
						   int spaceBefore, int spaceAfter,
			               int rows, int cols, int colWidths[],
			               HashMap<String, Object> properties)
	{
		super(inverse);
		mPosition = position;
        mSplitAtParagraphEnd = splitAtParagraphEnd;
		mFontData = font;
		mLeftInset = leftInset;
		mSpaceBefore = spaceBefore;
        mSpaceAfter = spaceAfter;
		mRows = rows;
		mCols = cols;
		// Copies the width array, so later changes to the caller's array do not alter what redo
		// rebuilds; a null array stays null.
		mColWidths = colWidths == null ? colWidths : colWidths.clone();
		mProperties = properties;
	}
	
	//-----------------------------------------------------------------------
	// executeRedo method
	@Override
	public void executeRedo(Document document)
	{
		// redo insert of table
        final AbstractDocumentPart.InsertTableResult insertResult =
            document.insertTableEx(mPosition, mSplitAtParagraphEnd,
		                           mFontData, mLeftInset, mSpaceBefore, mSpaceAfter,
		                           mRows, mCols, mColWidths,
		                           false, false);
		final Table table = insertResult.getTable();
		// If no table comes back or no properties were recorded, redo ends right after the insert.
		if(table == null || mProperties == null)
			return;
		
		for(Map.Entry<String, Object> e : mProperties.entrySet())
		{
			final String key = e.getKey();
	    	final Object value = e.getValue();
    		// Each recorded property is set on the new table, in the map's iteration order.
    		table.setPropertyValue(key, value, false);
		}
	}

    private Table findTable(Document document)
    {
        // Starts at the part at mPosition and walks up through its parents. Returns null if no
        // ancestor is a Table, including when there is no part at that position.
        for(AbstractDocumentPart part = document.getPartAtPosition(mPosition); part != null; part = part.getParent())
        {
	        if(part instanceof Table)
	            return (Table) part;
        }
	    return null;
    }

    //-----------------------------------------------------------------------
    // executeUndo method
    @Override
    public void executeUndo(Document document)
    {
		// undo insert of table
        final Table table = findTable(document);
        // If no table is found at the position, undo does nothing.
        if(table != null)
	    {
		    // The cast requires the table to sit directly inside an AbstractDocumentSection; the
		    // table is removed there by its child index.
		    final AbstractDocumentSection section = (AbstractDocumentSection) table.getParent();
			section.removeSectionChild(section.getChildIndex(table));
	    }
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
