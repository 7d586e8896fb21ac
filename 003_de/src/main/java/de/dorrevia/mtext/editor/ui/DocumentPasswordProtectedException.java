/*
 * Signals a password-protected document. Each constructor formats the DOCUMENT_PASSWORD_PROTECTED
 * message with the document name as the localized text and sets mLogLevel to 1.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

public class DocumentPasswordProtectedException extends DocumentStorageException {

    private static final long serialVersionUID = -1025996271626621742L;

    /**
     * The cause's message becomes the short description, so reason must not be null.
     */
    public DocumentPasswordProtectedException(Exception reason, DocumentName documentName) {
        super(reason.getMessage(),
                formatLocalizedMessage("DOCUMENT_PASSWORD_PROTECTED", documentName),
                reason, documentName);
        mLogLevel = 1;
    }

    public DocumentPasswordProtectedException(String message, DocumentName documentName) {
        super(message, formatLocalizedMessage("DOCUMENT_PASSWORD_PROTECTED", documentName),
                documentName);
        mLogLevel = 1;
    }

    /**
     * Keeps both the caller's message and the cause.
     */
    public DocumentPasswordProtectedException(String message, Exception reason,
            DocumentName documentName) {
        super(message, formatLocalizedMessage("DOCUMENT_PASSWORD_PROTECTED", documentName),
                reason, documentName);
        mLogLevel = 1;
    }

}
