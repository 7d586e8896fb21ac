/*
 * Records the arguments of a table insertion so that it can be replayed. Redo calls insertTableEx
 * again and copies the stored properties onto the table it returns. Undo starts at the part at the
 * stored position, climbs to the nearest enclosing Table, and removes that table from its parent
 * section. It does nothing if no table is found.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UndoInsertTable extends AbstractUndoOperation {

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

    public UndoInsertTable(boolean wasMTextSet, int position, boolean splitAtParagraphEnd,
                           FontData fontData, int leftInset, int spaceBefore, int spaceAfter,
                           int rows, int cols, int[] colWidths,
                           HashMap<String, Object> properties) {
        super(wasMTextSet);
        mPosition = position;
        mSplitAtParagraphEnd = splitAtParagraphEnd;
        mFontData = fontData;
        mLeftInset = leftInset;
        mSpaceBefore = spaceBefore;
        mSpaceAfter = spaceAfter;
        mRows = rows;
        mCols = cols;
        // The widths array is copied, so later changes to the caller's array do not alter a redo;
        // the properties map is kept by reference.
        mColWidths = colWidths == null ? colWidths : (int[])colWidths.clone();
        mProperties = properties;
    }

    @Override
    public void executeRedo(Document doc) {
        // The result may hold no table; then the stored properties are not applied.
        final AbstractDocumentPart.InsertTableResult result = doc.insertTableEx(mPosition, mSplitAtParagraphEnd, mFontData,
                mLeftInset, mSpaceBefore, mSpaceAfter, mRows, mCols, mColWidths, false, false);

        final Table table = result.getTable();
        if (table != null && mProperties != null) {
            final Iterator<Map.Entry<String, Object>> itProperties = mProperties.entrySet().iterator();
            while (itProperties.hasNext()) {
                final Map.Entry<String, Object> entry = itProperties.next();
                final String key = entry.getKey();
                table.setPropertyValue(key, entry.getValue(), false);
            }
        }
    }

    /**
     * Find the table located at the original position to undo the insert.
     * @param doc the model.
     * @return the table or null if the table could not be found.
     */
    private Table findTable(Document doc) {
        // The part at the position itself counts, so with nested tables the innermost one
        // containing the position is found.
        AbstractDocumentPart part = doc.getPartAtPosition(mPosition);
        while (part != null) {
            if (part instanceof Table) {
                return (Table) part;
            }
            part = part.getParent();
        }
        return null;
    }

    @Override
    public void executeUndo(Document doc) {
        final Table table = findTable(doc);
        if (table != null) {
            // The table's parent must be an AbstractDocumentSection for this cast to succeed.
            final AbstractDocumentSection section = (AbstractDocumentSection) table.getParent();
            section.removeSectionChild(section.getChildIndex(table));
        }
    }

    @Override
    public int internalGetUndoGroup() {
        // Same value as UndoManager.UNDO_INSERT_OBJECT.
        return 2;
    }
}
