package de.dorrevia.mtext.editor.model;

/**
  * Objects of this class contain an undo information for a single
  * inserted Case Correction element
  */
public class UndoInsertNoCaseCorrection extends AbstractUndoOperation implements UndoRedoOperation {
    private final int mPosition;
    private final FontData mFont;

    /**
     * Creates an undo operation for inserting a no Case Correction at
     * the specified position.
     * @param oPosition the inserted position
     */
    UndoInsertNoCaseCorrection(final boolean oInverse, final int oPosition, final FontData oFont) {
        super(oInverse);

        mPosition = oPosition;
        mFont = oFont;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        oDocument.insertNoCaseCorrection(mPosition, mFont, false);
    }

    /**
     * The marker is one element, so undo deletes one element at mPosition.
     */
    @Override
    public void executeUndo(final Document oDocument) {
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

    /**
     * Like the other single-mark inserts, this step reports itself as groupable.
     */
    @Override
    public boolean isGroupable() {
        return true;
    }

}
