/*
 * Base checked exception for client operations; its four constructors pass the message and cause
 * unchanged to Exception.
 */
package de.dorrevia.notifications.api.client;

public class NotificationClientException extends Exception {
    public NotificationClientException() {
        super();
    }

    public NotificationClientException(String message) {
        super(message);
    }

    public NotificationClientException(Exception cause) {
        super(cause);
    }

    public NotificationClientException(String message, Exception cause) {
        super(message, cause);
    }
}
