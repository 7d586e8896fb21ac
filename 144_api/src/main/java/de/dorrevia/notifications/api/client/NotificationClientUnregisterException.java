/*
 * Subtype of NotificationClientException whose constructors forward to the base; wrapping a cause
 * requires passing a message alongside it.
 */
package de.dorrevia.notifications.api.client;

public class NotificationClientUnregisterException extends NotificationClientException {
    public NotificationClientUnregisterException() {
        super();
    }

    public NotificationClientUnregisterException(String message) {
        super(message);
    }

    public NotificationClientUnregisterException(String message, Exception cause) {
        super(message, cause);
    }
}
