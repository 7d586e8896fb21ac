/*
 * Subtype of NotificationClientException with no constructor that takes a cause alone; a cause
 * needs a message too.
 */
package de.dorrevia.notifications.api.client;

public class NotificationClientRegisterException extends NotificationClientException {
    public NotificationClientRegisterException() {
        super();
    }

    public NotificationClientRegisterException(String message) {
        super(message);
    }

    public NotificationClientRegisterException(String message, Exception cause) {
        super(message, cause);
    }
}
