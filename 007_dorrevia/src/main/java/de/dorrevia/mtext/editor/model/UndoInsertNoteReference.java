/*
 * Records the insertion of a note reference. Redo reinserts a reference to the stored note id with
 * its font at the recorded position. Undo deletes that one element.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertNoteReference extends AbstractUndoOperation implements UndoRedoOperation {
    private final int mPosition;
    private final FontData mFont;
    private final String mReferencedNoteId;

    UndoInsertNoteReference(final boolean oInverse, final int oPosition, final FontData oFont, final String referenceNoteId) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mReferencedNoteId = referenceNoteId;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        // Only the note id is stored, not the note itself, so redo relies on the document to link
        // the reference to the note.
        oDocument.insertNoteReference(mPosition, mFont, mReferencedNoteId,false);
    }

    @Override
    public void executeUndo(final Document oDocument) {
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
