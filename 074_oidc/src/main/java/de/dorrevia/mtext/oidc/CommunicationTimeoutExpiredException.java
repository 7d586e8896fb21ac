package de.dorrevia.mtext.oidc;

/**
 * An Exception that is thrown when a user interaction during a communication lasts
 * longer than the timeout of the communication itself.
 */
public class CommunicationTimeoutExpiredException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from interface methods and callbacks without a throws clause.
     */
    public CommunicationTimeoutExpiredException(String message) {
        super(message);
    }
}
