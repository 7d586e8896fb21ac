/*
 * Records the insertion of a set-content command at one document position so that the insertion
 * can be replayed or reverted. Redo inserts the command again with the captured font, variable
 * name and end flag. Undo deletes the single position at that offset, so redo and undo must both
 * see the command at mPosition.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetContentCommand
        extends AbstractUndoOperation
        implements UndoRedoOperation {
    private final boolean mEndCommand;
    private final int mPosition;
    private final FontData mFont;
    private final VariableName mVariableName;

    public UndoSetContentCommand(boolean inverse, int position, FontData font, VariableName variableName,
                                 boolean endCommand) {
        super(inverse);
        mPosition = position;
        mFont = font;
        mVariableName = variableName;
        mEndCommand = endCommand;
    }

    public void executeRedo(Document document) {
        document.insertSetContentCommand(mPosition, mFont, mVariableName, mEndCommand);
    }

    public void executeUndo(Document document) {
        document.delete(false, mPosition, 1, false);
    }

    public int internalGetUndoGroup() {
        return 2;
    }
}
