/*
 * Records a merge of two table cells so it can be replayed on the document. Both cells are stored
 * as tree paths and resolved through getElementAt on every run. Redo merges them again via
 * mergeTableCells. Undo optionally moves the saved number of children back from target to source,
 * then restores both outer widths.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo operation for {@link Document#mergeTableCells(TableCell[], boolean)}.
 */
public class UndoMergeTableCells extends AbstractUndoOperation implements UndoRedoOperation {

    /**
     * Paths rather than cell references, so each run finds whatever cell now sits at that place in
     * the tree.
     */
    private final IntArray mSource;
    private final IntArray mTarget;
    private final int mRestoreWidth;
    private final int mRestoreChildern;
    private final boolean mMoveContent;


    /**
     * Standard constructor.
     */
    public UndoMergeTableCells(boolean inverse, TableCell source, TableCell target, boolean moveContent) {
        super(inverse);
        mSource = IntArray.buildTreePath(source);
        mTarget = IntArray.buildTreePath(target);
        // Width and child count are read at construction, so the operation must be created before
        // the merge changes source.
        mRestoreWidth = source.getOuterWidth();
        mRestoreChildern = source.getChildCount();
        mMoveContent = moveContent;
    }


    /**
     * Specifies that this kind of undo operations maybe grouped.
     */
    @Override
    public int internalGetUndoGroup() {
        return UndoManager.UNDO_TABLE_CELL_PROPERTY_CHANGE;
    }


    @Override
    public void executeRedo(Document document) {
        TableCell[] cells = new TableCell[2];
        cells[0] = (TableCell) document.getElementAt(mSource);
        cells[1] = (TableCell) document.getElementAt(mTarget);

        document.mergeTableCells(cells, false);
    }

    @Override
    public void executeUndo(Document document) {
        TableCell source = (TableCell) document.getElementAt(mSource);
        TableCell target = (TableCell) document.getElementAt(mTarget);

        if (mMoveContent) {
            // Moves mRestoreChildern children, starting at index 0 of target, back into source;
            // this only happens when the merge moved content.
            target.moveContentTo(0, mRestoreChildern, source);
        }
        // Takes the saved source width off target, e.g. target 250 and saved width 100 leave
        // target at 150 and source at 100.
        target.setOuterWidth(target.getOuterWidth() - mRestoreWidth);
        source.setOuterWidth(mRestoreWidth);
    }

}
