/*
 * Records, for one paragraph, which named properties are flagged as set from the model, together
 * with its model-aligned flag. The constructor reads the old flags from the paragraph, so it must
 * run before the change is applied. Redo and undo both go through setValues with the new or old
 * arrays.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Undo for overriding or restoring model values.
 */
public class UndoSetPropertiesFromModel
        extends AbstractUndoOperation {
    private final int mPosition;
    private final String[] mProperties;
    private final boolean[] mOldValues;
    private final boolean[] mNewValues;
    private final boolean mOldModelAligned;
    private final boolean mNewModelAligned;

    public UndoSetPropertiesFromModel(boolean inverse, Paragraph paragraph, String[] properties,
                                      boolean[] newValues, boolean newModelAligned) {
        super(inverse);
        // The start offset is the only link to the paragraph; setValues finds it again by this
        // position.
        mPosition = paragraph.getStartOffset();
        mProperties = properties;
        mOldValues = new boolean[properties.length];
        for (int i = 0; i < mOldValues.length; i++) {
            mOldValues[i] = paragraph.isPropertySetFromModel(properties[i]);
        }
        // Index i of newValues belongs to properties[i], so newValues must be at least as long as
        // properties.
        mNewValues = newValues;
        mNewModelAligned = newModelAligned;
        mOldModelAligned = paragraph.isModelAligned();
    }

    public void executeRedo(Document document) {
        setValues(document, mNewValues, mNewModelAligned);
    }

    private void setValues(Document document, boolean[] values, boolean modelAligned) {
        AbstractDocumentPart part = document.getPartAtPosition(mPosition);
        if (part instanceof Paragraph) {
            Paragraph paragraph = (Paragraph) part;
            for (int i = 0; i < mProperties.length; i++) {
                // Null or empty names are skipped and their flags left untouched, but the
                // model-aligned flag below is still written.
                if (mProperties[i] != null && mProperties[i].length() > 0) {
                    paragraph.setPropertySetFromModel(mProperties[i], values[i]);
                }
            }
            paragraph.setModelAligned(modelAligned);
        }
    }

    public void executeUndo(Document document) {
        setValues(document, mOldValues, mOldModelAligned);
    }

    public int internalGetUndoGroup() {
        return 8;
    }
}
