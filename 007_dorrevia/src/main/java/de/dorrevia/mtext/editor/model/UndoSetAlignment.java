/*
 * Records a change of paragraph alignment at one document position. Undo applies the original
 * ParagraphAlign and redo the new one, each through setAlignment with the position as both start
 * and end. Its group id equals UNDO_ATTRIBUTE_CHANGE, so consecutive groupable attribute changes
 * can share one undo group.
 */
package de.dorrevia.mtext.editor.model;

class UndoSetAlignment
    extends AbstractUndoOperation
    implements UndoRedoOperation
{

    final int mPosition;
    final ParagraphAlign mOriginalAlign;
    final ParagraphAlign mNewAlign;


    UndoSetAlignment(boolean inverse, int position, ParagraphAlign originalAlign, ParagraphAlign newAlign) {
        super(inverse);
        mOriginalAlign = originalAlign;
        mNewAlign = newAlign;
        mPosition = position;
    }


    /**
     * Specifies that this kind of undo operations maybe grouped.
     */
    @Override
    public int internalGetUndoGroup() {
        return UndoManager.UNDO_ATTRIBUTE_CHANGE;
    }


    @Override
    public void executeUndo(Document document) {
        // Start and end are both mPosition, so only the paragraph at that position is realigned.
        document.setAlignment(mPosition, mPosition, mOriginalAlign, false);
    }


    @Override
    public void executeRedo(Document document) {
        document.setAlignment(mPosition, mPosition, mNewAlign, false);
    }


}
