/*
 * Switches the borders of the cells in the range mFrom..mTo between the original and the new
 * borders object. Both objects are kept as given. Redo and undo call setCellBorders over the same
 * range.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetTableCellBorders
        extends AbstractUndoOperation {
    private final int mFrom;
    private final int mTo;
    private final TableCellBorders mOriginalBorders;
    private final TableCellBorders mNewBorders;

    public UndoSetTableCellBorders(boolean inverse, int from, int to,
                                   TableCellBorders originalBorders, TableCellBorders newBorders) {
        super(inverse);
        mFrom = from;
        mTo = to;
        mOriginalBorders = originalBorders;
        mNewBorders = newBorders;
    }

    public void executeRedo(Document document) {
        document.setCellBorders(mFrom, mTo, mNewBorders, false);
    }

    public void executeUndo(Document document) {
        document.setCellBorders(mFrom, mTo, mOriginalBorders, false);
    }

    public int internalGetUndoGroup() {
        return 10;
    }
}
