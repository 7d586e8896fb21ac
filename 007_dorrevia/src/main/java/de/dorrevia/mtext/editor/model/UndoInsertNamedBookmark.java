/*
 * Records the insertion of a named bookmark. Redo reinserts the stored name with its font at the
 * recorded position, and undo deletes one element there.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertNamedBookmark extends AbstractUndoOperation {
    private final int mPosition;
    private final String mName;
    private final FontData mFont;

    public UndoInsertNamedBookmark(final boolean oInverse, final int oPosition, final FontData oFont, final String oName) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mName = oName;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        oDocument.insertNamedBookmark(mPosition, mName, mFont, false);
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Assumes the bookmark is a single element at the stored position.
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

}
