/*
 * Sets the width of one header column of a table, which is found by a tree path built at
 * construction. The constructor turns a width of 0 into Integer.MIN_VALUE for both the old and new
 * width and passes all other widths through. For example, originalWidth 0 and newWidth 1200 make
 * undo pass MIN_VALUE and redo pass 1200.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetTableHeaderColumnWidth
        extends AbstractUndoOperation {
    private final IntArray mTarget;
    private final int mColumn;
    private final int mOriginalWidth;
    private final int mNewWidth;

    UndoSetTableHeaderColumnWidth(boolean inverse, int column,
                                  Table target, int originalWidth, int newWidth) {
        super(inverse);
        mColumn = column;
        mTarget = IntArray.buildTreePath(target);
        mOriginalWidth = originalWidth == 0 ? Integer.MIN_VALUE : originalWidth;
        mNewWidth = newWidth == 0 ? Integer.MIN_VALUE : newWidth;
    }

    public void executeRedo(Document document) {
        // The cast requires the path to resolve to a Table; any other element throws
        // ClassCastException.
        Table table = (Table) document.getElementAt(mTarget);
        document.setTableHeaderColumnWidth(mColumn, table, mNewWidth, false);
    }

    public void executeUndo(Document document) {
        Table table = (Table) document.getElementAt(mTarget);
        document.setTableHeaderColumnWidth(mColumn, table, mOriginalWidth, false);
    }

    public int internalGetUndoGroup() {
        return 5;
    }
}
