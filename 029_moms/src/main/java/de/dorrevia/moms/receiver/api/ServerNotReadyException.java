/*
 * Checked exception carrying only a message, declared by Receiver for a server that is not ready.
 */
package de.dorrevia.moms.receiver.api;

public class ServerNotReadyException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerNotReadyException(final String message) {
        super(message);
    }
}
