/*
 * Reports that a document is locked, keeping who holds the lock and since when alongside the
 * inherited document name. Every constructor builds the localized text from the DOCUMENT_LOCKED
 * message using the document name, the holder's name and the timestamp. Each constructor also sets
 * mLogLevel to 1.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

import java.security.Principal;
import java.util.Date;

public class DocumentLockedException extends DocumentStorageException {

    private static final long serialVersionUID = 5074811444581782839L;

    private final Principal mPrincipal;
    private final Date mTimestamp;

    /**
     * The short description is taken from reason.getMessage(), so reason must not be null.
     */
    public DocumentLockedException(Exception reason, DocumentName documentName,
            Principal principal, Date timestamp) {
        super(reason.getMessage(), formatLocalizedMessage(documentName, principal, timestamp),
                reason, documentName);
        mPrincipal = principal;
        mTimestamp = timestamp;
        mLogLevel = 1;
    }

    private static String formatLocalizedMessage(DocumentName documentName, Principal principal,
            Date timestamp) {
        return UI.getInstance().formatMessage("DOCUMENT_LOCKED", new Object[] {documentName,
                getUserName(principal), timestamp});
    }

    /**
     * A null principal appears as N/A in the message, while getPrincipal still returns null in
     * that case.
     */
    private static String getUserName(Principal principal) {
        return principal == null ? "N/A" : principal.getName();
    }

    public DocumentLockedException(String message, DocumentName documentName,
            Principal principal,
            Date timestamp) {
        super(message, formatLocalizedMessage(documentName, principal, timestamp), documentName);
        mPrincipal = principal;
        mTimestamp = timestamp;
        mLogLevel = 1;
    }

    /**
     * Unlike the first constructor, this one uses the caller's message as the short description
     * instead of the cause's message.
     */
    public DocumentLockedException(String message, Exception reason, DocumentName documentName,
            Principal principal,
            Date timestamp) {
        super(message, formatLocalizedMessage(documentName, principal, timestamp), reason,
                documentName);
        mPrincipal = principal;
        mTimestamp = timestamp;
        mLogLevel = 1;
    }

    public Principal getPrincipal() {
        return mPrincipal;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

}
