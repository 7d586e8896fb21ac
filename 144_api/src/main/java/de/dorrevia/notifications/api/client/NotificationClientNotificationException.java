/*
 * Subtype of NotificationClientException with the same four constructors, so it can wrap a cause
 * alone; catching the base type also catches it.
 */
package de.dorrevia.notifications.api.client;

public class NotificationClientNotificationException extends NotificationClientException {
    public NotificationClientNotificationException() {
        super();
    }

    public NotificationClientNotificationException(String message) {
        super(message);
    }

    public NotificationClientNotificationException(Exception cause) {
        super(cause);
    }

    public NotificationClientNotificationException(String message, Exception cause) {
        super(message, cause);
    }
}
