/*
 * Switches the image property map at one document position between the old and new map. The
 * constructor always passes false as the inverse flag to the base class. Both maps are kept as
 * given, with no copy made here, so redo and undo apply those same objects.
 */
package de.dorrevia.mtext.editor.model;

class UndoSetImageProperties
        extends AbstractUndoOperation
        implements UndoRedoOperation {
    private final int mDocumentPosition;
    private final ImagePropertyMap mOldProperties;
    private final ImagePropertyMap mNewProperties;

    UndoSetImageProperties(int position, ImagePropertyMap oldProperties, ImagePropertyMap newProperties) {
        super(false);
        mDocumentPosition = position;
        mOldProperties = oldProperties;
        mNewProperties = newProperties;
    }

    public void executeRedo(Document document) {
        document.setImageProperties(mDocumentPosition, mNewProperties, false);
    }

    public void executeUndo(Document document) {
        document.setImageProperties(mDocumentPosition, mOldProperties, false);
    }

    public int internalGetUndoGroup() {
        return 9;
    }
}
