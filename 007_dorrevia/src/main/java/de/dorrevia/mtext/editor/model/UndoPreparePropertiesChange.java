package de.dorrevia.mtext.editor.model;

import java.util.HashMap;

/**
 * Undo operation for Document's prepareParagraphPropertiesChange() methods.
 */
class UndoPreparePropertiesChange extends AbstractUndoOperation {

    /**
     * State of the paragraph before the change. Undo hands it back to the paragraph unchanged.
     */
    private final int mMovedElementCount;
    private final int mOriginalPosition;
    private final int mNewPosition;
    private final boolean mExplicit;
    private final boolean mLoaded;
    /**
     * Stored as passed, with no copy made here, so later changes to the map by the caller show up
     * on undo.
     */
    private final HashMap mPropertiesSetFromModel;
    private final Object mTopLineDistance;


    /**
     * Standard constructor.
     *
     * @param inverse whether this is an inverted operation.
     * @param originalPosition position of the old text component (old paragraph).
     * @param newPosition position of the new text component (new paragraph).
     * @param movedElementCount count of moved element.
     * @param explicit whether or not the properties have been specified explicit.
     * @param loaded whether or not the properties were loaded earlier.
     * @param propertiesSetFromModel the properties set from the model.
     * @param topLineDistance the topLineDistance value to set.
     */
    UndoPreparePropertiesChange(
        boolean inverse,
        int originalPosition,
        int newPosition,
        int movedElementCount,
        boolean explicit,
        boolean loaded,
        HashMap propertiesSetFromModel,
        Object topLineDistance)
    {
        super(inverse);
        mOriginalPosition = originalPosition;
        mNewPosition = newPosition;
        mMovedElementCount = movedElementCount;
        mExplicit = explicit;
        mLoaded = loaded;
        mPropertiesSetFromModel = propertiesSetFromModel;
        mTopLineDistance = topLineDistance;
    }


    /**
     * Specifies that this kind of undo operations maybe grouped.
     */
    @Override
    public int internalGetUndoGroup() {
        return UndoManager.UNDO_PARAGRAPH_PROPERTY_CHANGE;
    }


    @Override
    public void executeRedo(Document document) {
        document.prepareParagraphPropertiesChange(mOriginalPosition, mOriginalPosition, false);
    }


    @Override
    public void executeUndo(Document document) {
        // Undo acts on the paragraph at the new position. If no paragraph is found there, it does
        // nothing.
        AbstractDocumentPart part = document.getPartAtPosition(mNewPosition);
        if (part instanceof Paragraph) {
            ((Paragraph) part).undoPrepareParagraphPropertiesChange(
                    mMovedElementCount, mExplicit, mLoaded, mPropertiesSetFromModel, mTopLineDistance);
        }
    }


}
