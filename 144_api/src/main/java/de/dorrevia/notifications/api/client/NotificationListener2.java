/*
 * Adds a callback reporting a client id, a component and that component's new details.
 */
package de.dorrevia.notifications.api.client;

import de.dorrevia.notifications.api.ComponentId;

public interface NotificationListener2 extends NotificationListener {
    public void remoteComponentUpdated(String clientId, ComponentId component, Object details);
}
