package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * This listener informs about changes on document level.
 */
public interface DocumentStorageListener {

    /**
     * Is called after a document has been deleted.
     *
     * @param documentName the document name
     */
    void documentDeleted(DocumentName documentName);

    /**
     * Is called after a document has been renamed
     *
     * @param oldDocumentName old document name
     * @param newDocumentName new document name
     */
    void documentRenamed(DocumentName oldDocumentName, DocumentName newDocumentName);

    /**
     * Is called after a document has been created.
     *
     * @param documentName the name of the created document
     */
    void documentCreated(DocumentName documentName);

    /**
     * Is called after a document has been saved.
     *
     * @param documentName the document name
     * @param savedVersion the string identifying the document version that has been saved with this change
     * @param state the string identifying the new state
     * @param savedByUser the string identifying the user by whom the document has been saved
     */
    void documentSaved(DocumentName documentName, String savedVersion,
            String state, String savedByUser);
}
