package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.TextSelection;

/**
 * Notified when the user selects text in a document or removes that selection.
 */
public interface TextSelectionListener  {
    /**
     * Handler method that will be called when a text has been selected by the user.
     *
     * @param selection the selected text within a document
     * @param doc the document which contains the selection
     */
    public void textSelected(TextSelection selection, Document doc);

    /**
     * Handler method that will be called when a text selection has been removed by the user.
     */
    public void textSelectionRemoved();
}
