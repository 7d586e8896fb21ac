/*
 * Signals a missing document; the localized text comes from the DOCUMENT_NOT_FOUND message applied
 * to the document name.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

public class DocumentNotFoundException extends DocumentStorageException {

    private static final long serialVersionUID = 3589894080238816446L;


    /**
     * Calls UI.getInstance().formatMessage directly, which gives the same text as the inherited
     * formatLocalizedMessage helper. reason must not be null, because its message becomes the
     * short description.
     */
    public DocumentNotFoundException(Exception reason, DocumentName documentName) {
        super(reason.getMessage(),
                UI.getInstance().formatMessage("DOCUMENT_NOT_FOUND", documentName),
                reason, documentName);
    }

    public DocumentNotFoundException(String message, DocumentName documentName) {
        super(message, formatLocalizedMessage("DOCUMENT_NOT_FOUND", documentName),
                documentName);
    }

    public DocumentNotFoundException(String message, Exception reason, DocumentName documentName) {
        super(message, formatLocalizedMessage("DOCUMENT_NOT_FOUND", documentName),
                reason, documentName);
    }

}
