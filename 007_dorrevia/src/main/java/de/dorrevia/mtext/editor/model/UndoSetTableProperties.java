/*
 * The table counterpart of the paragraph property operation, working over mStart..mEnd with the
 * shared copied maps. Redo sets mNewProperties. Undo resets the keys of mNewProperties and then
 * reapplies the original properties when present. No EXPLICIT_NULL substitution is made, so null
 * values reach both calls unchanged.
 */
package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

public class UndoSetTableProperties
        extends UndoSetProperties {
    public UndoSetTableProperties(boolean inverse, int start, int end, HashMap originalProperties,
                        HashMap newProperties, HashMap originalFromModel, HashMap newFromModel) {
        super(inverse, start, end, originalProperties, newProperties, originalFromModel, newFromModel);
    }

    public void executeRedo(Document document) {
        document.setTableProperties(mStart, mEnd, mNewProperties, mNewSetFromModel, false);
    }

    public void executeUndo(Document document) {
        document.resetTableProperties(mStart, mEnd, mNewProperties, mNewSetFromModel, false);
        if (mOriginalProperties != null) {
            document.setTableProperties(mStart, mEnd, mOriginalProperties, mOriginalSetFromModel, false);
        }
    }

    public int internalGetUndoGroup() {
        return 5;
    }
}
