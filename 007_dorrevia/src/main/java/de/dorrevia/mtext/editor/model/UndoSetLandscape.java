/*
 * Restores or replays the landscape setting at one position. Each state records both whether
 * landscape was set and its value, so an unset state is restored by unsetLandscape rather than by
 * writing false. For example, with oldIsSet false and newIsSet true, newValue true, redo sets
 * landscape to true and undo unsets it.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetLandscape
        extends AbstractUndoOperation {
    private final int mPosition;
    private final boolean mOldIsSet;
    private final boolean mOldValue;
    private final boolean mNewIsSet;
    private final boolean mNewValue;

    public UndoSetLandscape(boolean inverse, int position, boolean oldIsSet, boolean oldValue, boolean newIsSet, boolean newValue) {
        super(inverse);
        mPosition = position;
        mOldIsSet = oldIsSet;
        mOldValue = oldValue;
        mNewIsSet = newIsSet;
        mNewValue = newValue;
    }

    public void executeRedo(Document document) {
        if (mNewIsSet) {
            document.setLandscape(mPosition, mPosition, mNewValue, false);
        } else {
            document.unsetLandscape(mPosition, mPosition, false);
        }
    }

    public void executeUndo(Document document) {
        if (mOldIsSet) {
            document.setLandscape(mPosition, mPosition, mOldValue, false);
        } else {
            document.unsetLandscape(mPosition, mPosition, false);
        }
    }

    public int internalGetUndoGroup() {
        return 1;
    }
}
