/*
 * Flips the loaded flag of the paragraph at one position. Redo writes mLoaded and undo writes its
 * negation, so the operation relies on the flag having been the opposite before. Parts that are
 * not paragraphs are ignored in both directions.
 */
package de.dorrevia.mtext.editor.model;

public class UndoSetLoaded
        extends AbstractUndoOperation {
    private final int mDocumentPosition;
    private final boolean mLoaded;

    public UndoSetLoaded(boolean inverse, int documentPosition, boolean value) {
        super(inverse);
        mDocumentPosition = documentPosition;
        mLoaded = value;
    }

    public void executeRedo(Document document) {
        AbstractDocumentPart paragraph = document.getPartAtPosition(mDocumentPosition);
        if (paragraph instanceof Paragraph) {
            ((Paragraph) paragraph).setLoaded(mLoaded);
        }
    }

    public void executeUndo(Document document) {
        AbstractDocumentPart paragraph = document.getPartAtPosition(mDocumentPosition);
        if (paragraph instanceof Paragraph) {
            ((Paragraph) paragraph).setLoaded(!mLoaded);
        }
    }

    public int internalGetUndoGroup() {
        return 8;
    }
}
