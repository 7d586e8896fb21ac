/*
 * Callback interface with one method that receives a NotificationEvent.
 */
package de.dorrevia.notifications.api.client;

import de.dorrevia.notifications.api.NotificationEvent;

public interface NotificationListener {
    public void notify(NotificationEvent event);
}
