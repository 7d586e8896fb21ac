/*
 * Checks that with the local-only setting, resource names announced by one client reach a listener
 * registered through another client, in their original order. It also checks that a cache
 * invalidation arrives as an empty array. The receiver gets communication options, while the
 * sender gets only sender options.
 */
package de.dorrevia.notifications.client.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.notifications.client.NotificationClientImpl;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Resource store notifications in the local variant (the test context sets SerieM|Notification
 * LocalOnly): what one client announces reaches the listeners of another.
 */
class ResourceStoreNotificationClientTest
{
	@Test
	void changedResourcesReachTheOtherClientsListeners() throws Exception
	{
		QueueingListener listener = new QueueingListener();
		ResourceStoreNotificationClient receiver = new ResourceStoreNotificationClient(
				new NotificationClientImpl(new JMSCommunicationOptions(), new JMSSenderOptions()));
		receiver.addResourceChangedListener(listener);
		receiver.register();
		ResourceStoreNotificationClient sender = new ResourceStoreNotificationClient(
				new NotificationClientImpl(null, new JMSSenderOptions()));

		sender.notifyResourcesChanged(List.of("Project/letter.mtx", "Project/base.mtx"));

		// A 10 second poll returns null on timeout, which fails the array comparison.
		String[] names = listener.received.poll(10, TimeUnit.SECONDS);
		assertArrayEquals(new String[] { "Project/letter.mtx", "Project/base.mtx" }, names);

		sender.notifyResourceCacheInvalidated();
		assertTrue(listener.received.poll(10, TimeUnit.SECONDS).length == 0);
		receiver.unregister();
	}
}
