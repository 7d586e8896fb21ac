package de.dorrevia.mtext.editor.model;

/**
 * An undo operation that undoes a previous model start fix of a paragraph.
 */
public class UndoModelStartFix extends AbstractUndoOperation {


    private final int mPosition;
    private final int mCount;

    /**
     * Standard constructor.
     *
     * @param position position in document.
     * @param count the new count of model components for the paragraph.
     */
    public UndoModelStartFix(boolean inverse, int position, int count) {
        super(inverse);
        mPosition = position;
        mCount = count;
    }


    @Override
    public int internalGetUndoGroup() {
        return UndoManager.UNDO_INSERT_OBJECT;
    }


    /**
     * Redo does nothing; only undo reverts the fix.
     */
    @Override
    public void executeRedo(Document document) {
    }


    @Override
    public void executeUndo(Document document) {
        // When no paragraph is at the position, undo does nothing.
        AbstractDocumentPart part = document.getPartAtPosition(mPosition);
        if (part instanceof Paragraph) {
            ((Paragraph) part).undoModelStartFix(mCount);
        }
    }


}
