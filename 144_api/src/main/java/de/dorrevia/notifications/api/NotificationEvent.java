/*
 * Describes a received notification: source component, client id, response type and raw payload
 * bytes.
 */
package de.dorrevia.notifications.api;

public interface NotificationEvent {

    public static final String ID_CLIENT_UNKNOWN = null;
    
    public ComponentId getComponentId();
    public String getClientId();
    public NotificationResponseType getResponseType();
    public byte[] getData();
    
}
