/*
 * Records the insertion of a document's initial content. Redo reinserts it, and undo deletes the
 * stored number of elements from the document start.
 */
package de.dorrevia.mtext.editor.model;

/**
 * An undo operation for inserting the initial content into a
 * document.
 */
public class UndoInsertInitialContent extends AbstractUndoOperation {
    private final int mDeleteSize;

    UndoInsertInitialContent(final boolean oInverse, final int deleteSize) {
        super(oInverse);
        mDeleteSize = deleteSize;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        oDocument.insertInitialContent(false);
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Always deletes starting at position 0, so the initial content is assumed to sit at the
        // very beginning.
        oDocument.delete(false, 0, mDeleteSize, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

}
