/*
 * Records a single inserted key value pair command. Redo reinserts the stored pair with its font
 * at the recorded position. Undo deletes the one element there.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.editor.KeyValuePair;

/**
 * Objects of this class contain an undo information for a single
 * inserted key value pair command
 */
public class UndoInsertKeyCommand extends AbstractUndoOperation implements UndoRedoOperation {
    private final int mPosition;
    private final FontData mFont;
    private final KeyValuePair mKeyValuePair;

    public UndoInsertKeyCommand(final boolean oInverse, final int oPosition, final FontData oFont, final KeyValuePair keyValuePair) {
        super(oInverse);

        mPosition = oPosition;
        mFont = oFont;
        mKeyValuePair = keyValuePair;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        // Passes only position, font and pair, unlike the other insert calls here that take a
        // trailing flag.
        oDocument.insertKeyCommand(mPosition, mFont, mKeyValuePair);
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Assumes the key command occupies exactly one element at the stored position.
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

}
