package de.dorrevia.mtext.format;

/**
 * A DocumentHandlerProcessingException represents an Error during processing
 * of a document handler.
 */
public class DocumentHandlerProcessingException extends IllegalStateException {

    /**
     * Constructor
     * @param string a message
     */
    public DocumentHandlerProcessingException(String string) {
        // Being an IllegalStateException, this is unchecked and can leave
        // EventListener.processEvent, which declares no checked exceptions.
        super(string);
    }

    /**
     * Constructor
     * @param message a message
     * @param cause the cause
     */
    public DocumentHandlerProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
