package de.dorrevia.mtext.editor.model;

/**
  * Objects of this class contain an undo information for a single
  * inserted char element
  */
class UndoInsertChar extends AbstractUndoOperation implements UndoRedoOperation {
    private int mPosition;
    private char mChar;
    private FontData mFont;

    /**
     * Creates an undo operation for inserting a char at
     * the specified position.
     * @param oPosition the inserted position
     * @param oChar the inserted char
     */
    UndoInsertChar(boolean oInverse, int oPosition, char oChar, FontData oFont) {
        super(oInverse);

        mPosition = oPosition;
        mChar = oChar;
        mFont = oFont;
    }

    @Override
    public void executeRedo(Document oDocument) {
        oDocument.insertChar(mPosition, mChar, mFont, false);
    }

    @Override
    public void executeUndo(Document oDocument) {
        // A char is one element, so undo deletes one.
        oDocument.delete(false, mPosition, 1, false);
    }

    /**
     * Space, tab and carriage return share one group. A newline uses the same group as an inserted
     * break. Every other character falls into group 3, which an inserted paragraph start marker
     * also uses.
     */
    @Override
    public int internalGetUndoGroup() {
        switch (mChar) {
        case ' ':
        case '\t':
        case '\r':
            return 4;
        case '\n':
            return 5;
        default:
            return 3;
        }
    }

    char getChar() {
        return mChar;
    }

}
