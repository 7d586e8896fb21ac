/*
 * Records the insertion of an insertion-point mark. A non-null rules resource marks a start mark,
 * which is replayed with its original line and rules. A null resource means an end mark. Undo
 * deletes one element at the stored position.
 */
package de.dorrevia.mtext.editor.model;

public class UndoInsertInsertionPoint extends AbstractUndoOperation {
    private final int mPosition;
    private final FontData mFont;
    private final String mRulesResource;
    private final String mOriginalLine;
    private final InsertionPointRules mRules;

    public UndoInsertInsertionPoint(final boolean oInverse, final int oPosition, final FontData oFont, final String oRulesResource, final String oOriginalLine, final InsertionPointRules oRules) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mRulesResource = oRulesResource;
        mOriginalLine = oOriginalLine;
        mRules = oRules;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        // The rules resource alone decides which kind of mark redo inserts. The original line and
        // rules are used only on the start path.
        if (mRulesResource != null) {
            // insertion point start
            oDocument.insertInsertionPointStart(mPosition, mFont, mRulesResource, mOriginalLine, mRules, false);
        } else {
            oDocument.insertInsertionPointEnd(mPosition, mFont, false);
        }
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Both start and end marks are taken to occupy one element.
        oDocument.delete(false, mPosition, 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

}
