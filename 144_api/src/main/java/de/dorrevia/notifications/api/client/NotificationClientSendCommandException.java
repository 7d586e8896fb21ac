/*
 * Narrower NotificationClientException; a cause can only be attached together with a message,
 * since there is no cause-only constructor.
 */
package de.dorrevia.notifications.api.client;

public class NotificationClientSendCommandException extends NotificationClientException {
    public NotificationClientSendCommandException() {
        super();
    }

    public NotificationClientSendCommandException(String message) {
        super(message);
    }

    public NotificationClientSendCommandException(String message, Exception cause) {
        super(message, cause);
    }
}
