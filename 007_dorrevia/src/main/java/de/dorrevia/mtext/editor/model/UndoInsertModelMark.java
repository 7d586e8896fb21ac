/*
 * Records the insertion of model marks in three forms. One form inserts a start and end pair from
 * a resolved model name and line. One inserts a start mark from model properties. One inserts an
 * end mark. Each constructor fixes which fields are set. Redo picks the document call from whether
 * a model line exists and whether both marks were inserted. Undo deletes two elements for a pair
 * and one otherwise.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.DocumentName;

class UndoInsertModelMark extends AbstractUndoOperation implements UndoRedoOperation {
    private final int mPosition;
    private final FontData mFont;
    private final String mResolvedModelName;
    private final String mModelLine;
    private final boolean mBothMarks;
    private final boolean mShiftedModelEnd;
    private final ModelStartMark.ModelProperties mProperties;
    private final boolean mLineContinuation;
    private final ElementPosition mRequiredPosition;

    /**
     * The both-marks form keeps the resolved name and line, with no property object.
     */
    UndoInsertModelMark(final boolean oInverse, final int oPosition, final FontData oFont, final String oResolvedModelName,
            final String oModelLine, final ElementPosition requiredPosition) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mModelLine = oModelLine;
        mResolvedModelName = oResolvedModelName;
        mProperties = null;
        mBothMarks = true;
        mShiftedModelEnd = false;
        mLineContinuation = false;
        mRequiredPosition = requiredPosition;
    }

    /**
     * The start-mark form copies the model line and resolved name out of the given properties,
     * which must be non-null.
     */
    UndoInsertModelMark(final boolean oInverse, final int oPosition, final FontData oFont,
            final ModelStartMark.ModelProperties modelProps, final boolean hasLineContinuation, final ElementPosition requiredPosition) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mModelLine = modelProps.getModelLine();
        mResolvedModelName = modelProps.getResolvedModelName();
        mProperties = modelProps;
        mBothMarks = false;
        mShiftedModelEnd = false;
        mLineContinuation = hasLineContinuation;
        mRequiredPosition = requiredPosition;
    }

    /**
     * The end-mark form leaves the model line null, which is what sends redo to insertModelEnd.
     */
    UndoInsertModelMark(final boolean oInverse, final int oPosition, final FontData oFont,
            final boolean isShiftedModelEnd, final boolean hasLineContinuation, final ElementPosition requiredPosition) {
        super(oInverse);
        mPosition = oPosition;
        mFont = oFont;
        mModelLine = null;
        mResolvedModelName = null;
        mProperties = null;
        mBothMarks = false;
        mShiftedModelEnd = isShiftedModelEnd;
        mLineContinuation = hasLineContinuation;
        mRequiredPosition = requiredPosition;
    }

    @Override
    public void executeRedo(final Document oDocument) {
        // The choice rests on whether the model line is null, not on which constructor ran. A
        // start-mark record whose properties held no line would therefore replay as an end mark.
        if (mModelLine != null) {
            if (mBothMarks) {
                // Builds the document name from the resolved name treated as a path, then passes
                // both to insertModel.
                final DocumentName fullName = DocumentName.fromPath(mResolvedModelName);
                oDocument.insertModel(mPosition, mFont, fullName, mResolvedModelName, mModelLine, mRequiredPosition, false);
            } else {
                oDocument.insertModelStart(mPosition, mFont, mProperties, mRequiredPosition, mLineContinuation);
            }
        } else {
            oDocument.insertModelEnd(mPosition, mFont, mShiftedModelEnd, mRequiredPosition, mLineContinuation);
        }
    }

    @Override
    public void executeUndo(final Document oDocument) {
        // Two elements for a start and end pair, and one for a single mark.
        oDocument.delete(false, mPosition, mBothMarks ? 2 : 1, false);
    }

    @Override
    public int internalGetUndoGroup() {
        return 2;
    }

    @Override
    public boolean isGroupable() {
        return true;
    }

    @Override
    public String toString() {
        // For example, an end-mark record at position 5 prints "UndoInsertModelMark 5,null", since
        // the model line is null there.
        final StringBuffer result = new StringBuffer();
        result.append("UndoInsertModelMark");
        result.append(' ');
        result.append(mPosition);
        result.append(',');
        result.append(mModelLine);
        return result.toString();
    }

}
