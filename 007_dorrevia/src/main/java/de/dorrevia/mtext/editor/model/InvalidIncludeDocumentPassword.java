package de.dorrevia.mtext.editor.model;

/**
 * This exception is thrown when an include document can be opened but the
 * password is wrong.
 * 
 * 
 */
public class InvalidIncludeDocumentPassword extends MTextFormatResourceNotFoundException {

    /**
     * Constructor.
     * 
     * @param message
     *            technical error message
     * @param localizedMessage
     *            localized error message
     * @param name
     *            name of the include document
     */
    public InvalidIncludeDocumentPassword(final String message, final String localizedMessage,
            final String name) {
        // This extends the resource-not-found exception, so handlers for a missing include
        // document also catch a wrong password. The separate error type lets them tell the two
        // cases apart.
        super(MTextFormattingErrorType.INVALID_INCLUDE_DOCUMENT_PASSWORD, message,
                localizedMessage, name);
    }

    /**
     * Constructor.
     * 
     * @param message
     *            technical error message
     * @param localizedMessage
     *            localized error message
     * @param cause
     *            the original exception
     * @param name
     *            name of the include document
     */
    public InvalidIncludeDocumentPassword(final String message, final String localizedMessage,
            final Throwable cause, final String name) {
        // Same as above, but the underlying failure is kept as the cause.
        super(MTextFormattingErrorType.INVALID_INCLUDE_DOCUMENT_PASSWORD, message,
                localizedMessage, cause, name);
    }
}
