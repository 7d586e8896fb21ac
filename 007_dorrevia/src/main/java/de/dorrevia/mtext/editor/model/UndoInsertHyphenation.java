/*
 * Records a single inserted hyphenation mark of a given type. Redo reinserts it with its font at
 * the stored position, and undo deletes one element there.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Objects of this class contain an undo information for a single
 * inserted hyphenation mark
 */
public class UndoInsertHyphenation extends AbstractUndoOperation implements UndoRedoOperation {
    private final int mPosition;
    private final FontData mFont;
    private final HyphenationMarkType mType;

    /**
     * Unlike most operations here, the mark type comes before the position in the argument list.
     */
    UndoInsertHyphenation(final boolean oInverse, final HyphenationMarkType type, final int oPosition, final FontData oFont) {
        super(oInverse);

        mPosition = oPosition;
        mFont = oFont;
        mType = type;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        oDocument.insertHyphenationMark(mPosition, mFont, mType, false);
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // One element is deleted because a hyphenation mark occupies a single position.
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

    @Override
    public boolean isGroupable() {
        // Reports true, so this operation may be grouped with neighbouring ones.
        return true;
    }

}
