/*
 * Records the insertion of one box command so it can be replayed or reverted. Redo passes the
 * stored position, font, box type, parameters and optional expression back to the document's box
 * command insertion. Undo deletes at that position.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertBoxCommand extends AbstractUndoOperation implements UndoRedoOperation {
    private final int mPosition;
    private final FontData mFont;
    private final CommandBox.BoxCommandType mBoxType;
    private final int[] mParameters;
    private final String mOptionalExpression;

    public UndoInsertBoxCommand(final boolean oInverse, final int oPosition, final FontData oFont, final CommandBox.BoxCommandType oBoxType,
                                final int[] oParameters, final String oOptionalExpression) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mBoxType = oBoxType;
        mParameters = oParameters;
        mOptionalExpression = oOptionalExpression;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        // Replays the insertion with exactly the values captured at construction, so the
        // parameters array and expression must still describe the original command.
        oDocument.insertBoxCommand(mPosition, mFont, mBoxType, mParameters, mOptionalExpression, false);
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Removes a single element at the stored position, which assumes the box command occupies
        // exactly one element there.
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

}
