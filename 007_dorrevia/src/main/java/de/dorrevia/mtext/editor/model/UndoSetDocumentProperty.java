/*
 * Switches one document property between its original and new value. Redo writes mValue and undo
 * writes mOriginal through setProperty, passing false as the last argument in both directions. The
 * values are stored as given.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetDocumentProperty
        extends AbstractUndoOperation {
    private final DocumentProperty mProperty;
    private final Object mValue;
    private final Object mOriginal;

    public UndoSetDocumentProperty(boolean inverse, DocumentProperty property, Object value, Object original) {
        super(inverse);
        mProperty = property;
        mValue = value;
        mOriginal = original;
    }

    public void executeRedo(Document document) {
        document.setProperty(mProperty, mValue, false);
    }

    public void executeUndo(Document document) {
        document.setProperty(mProperty, mOriginal, false);
    }

    public int internalGetUndoGroup() {
        return 1;
    }
}
