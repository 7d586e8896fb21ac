/*
 * Adds a further callback reporting a component added to a remote client, together with that
 * client's RemoteClientInfo.
 */
package de.dorrevia.notifications.api.client;

import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.RemoteClientInfo;

public interface NotificationListener3 extends NotificationListener2 {
    public void remoteComponentAdded(String clientId, RemoteClientInfo info, ComponentId component);
}
