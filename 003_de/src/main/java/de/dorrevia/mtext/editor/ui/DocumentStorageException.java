/*
 * Base exception for document storage failures that carries the affected document's name.
 * Subclasses build their localized detail text through the static formatLocalizedMessage helper.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.resource.DocumentName;

/**
 * Exception related to the storage of a document. It keeps the name of the affected
 * document.
 */
public class DocumentStorageException extends OperationFailedException {

    private static final long serialVersionUID = 5241272917936782370L;

    private final DocumentName mDocumentName;


    public DocumentStorageException(String shortDescription, String detailMessage,
            DocumentName documentName) {
        super(shortDescription, detailMessage);
        mDocumentName = documentName;
    }

    public DocumentStorageException(String shortDescription, String detailMessage,
            Exception originalException, DocumentName documentName) {
        super(shortDescription, detailMessage, originalException);
        mDocumentName = documentName;
    }

    /**
     * Leaves the short description and detail text to the superclass constructor that takes only
     * an exception.
     */
    public DocumentStorageException(Exception originalException, DocumentName documentName) {
        super(originalException);
        mDocumentName = documentName;
    }

    public DocumentName getDocumentName() {
        return mDocumentName;
    }

    /**
     * Formats the given message id, with the document name as its only argument, through the UI
     * singleton. It is package-private so that subclasses in this package can use it.
     */
    static String formatLocalizedMessage(String messageId, DocumentName documentName) {
        return UI.getInstance().formatMessage(messageId, documentName);
    }
}
