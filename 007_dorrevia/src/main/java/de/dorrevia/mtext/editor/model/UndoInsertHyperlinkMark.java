/*
 * Records the insertion of a hyperlink mark. Redo inserts the stored hyperlink text with its font
 * at the recorded position, and undo deletes the one element there.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertHyperlinkMark extends AbstractUndoOperation {
    private final int mPosition;
    private final String mHyperlink;
    private final FontData mFont;

    public UndoInsertHyperlinkMark(final boolean oInverse, final int oPosition, final FontData oFont, final String oHyperlink) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mHyperlink = oHyperlink;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        oDocument.insertHyperlink(mPosition, mFont, mHyperlink, false);
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Assumes the hyperlink mark is a single element at the stored position.
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

}
