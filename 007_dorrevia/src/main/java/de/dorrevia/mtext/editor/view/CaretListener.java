package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FontInformation;

/**
 * Listener called when the caret has changed.
 */
public interface CaretListener {

    /**
     * Called when the position of the caret has changed.
     *
     * @param caret    the caret
     * @param doc      the associated document
     * @param selStart the selection start
     * @param selEnd   the selection end
     */
    public void positionChanged(Caret caret, Document doc, int selStart, int selEnd);

    /**
     * Called when the selection of the caret has changed.
     *
     * @param caret    the caret
     * @param doc      the associated document
     * @param selStart the new selection start
     * @param selEnd   the new selection end
     * @param oldStart the old selection start
     * @param oldEnd   the old selection end
     */
    public void selectionChanged(Caret caret, Document doc, int selStart, int selEnd, int oldStart, int oldEnd);

    /**
     * Called when the insertion font of the caret has changed.
     *
     * @param caret the caret
     * @param doc   the associated document
     * @param font  the (resolved) new insertion font
     */
    public void insertionFontChanged(Caret caret, Document doc, FontInformation font);
}
