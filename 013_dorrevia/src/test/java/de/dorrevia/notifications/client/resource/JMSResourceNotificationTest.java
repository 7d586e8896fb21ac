/*
 * Runs resource store notifications end to end over a real JMS topic. Each test starts a fresh
 * embedded in-VM broker and installs the JMS communication factory, and stopBroker clears the
 * factory and stops the broker afterwards. Clients are built with options that point at that
 * broker through JNDI. A client given only sender options publishes, while one given communication
 * options subscribes and feeds a QueueingListener whose queue the test polls. Because subscribing
 * happens asynchronously, each test keeps re-sending until the first message arrives.
 */
package de.dorrevia.notifications.client.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationEvent;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.client.NotificationClientImpl;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;
import de.dorrevia.notifications.client.jms.NotificationClientCommunicationFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Resource store notifications over JMS: the subscriber (JMSCommunication) and the sender look up
 * the connection factory and topic through JNDI, served by an embedded Artemis broker that the
 * test starts (names in the test's jndi.properties).
 */
class JMSResourceNotificationTest
{
	/**
	 * A new broker is started for each test, so no messages or subscriptions carry over from one
	 * test to the next.
	 */
	private EmbeddedActiveMQ mBroker;

	@BeforeEach
	void startBroker() throws Exception
	{
		mBroker = new EmbeddedActiveMQ();
		// Persistence and security are off, so the broker needs no journal on disk and no
		// credentials; its only acceptor is in-VM.
		mBroker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.addAcceptorConfiguration("in-vm", "vm://0"));
		mBroker.start();
		// the test context keeps notifications local; this test takes the JMS way
		NotificationClientCommunicationFactory.setFactory(new NotificationClientCommunicationFactory());
	}

	@AfterEach
	void stopBroker() throws Exception
	{
		// Undoes the factory installed in startBroker before the broker goes away.
		NotificationClientCommunicationFactory.setFactory(null);
		mBroker.stop();
	}

	/**
	 * Fills in the shared JNDI settings and returns the same object, so one helper serves both
	 * JMSCommunicationOptions and JMSSenderOptions inline in a constructor call.
	 */
	private static <T extends JMSCommunicationOptions> T options(T options)
	{
		options.setInitialContextFactory("org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory");
		options.setTopicConnectionFactory("java:/jms/RemoteConnectionFactory");
		options.setNotificationTopicName("jms/dorrevia/MTextNotificationTopic");
		return options;
	}

	@Test
	void changedResourcesArriveThroughTheTopic() throws Exception
	{
		QueueingListener listener = new QueueingListener();
		ResourceStoreNotificationClient receiver = new ResourceStoreNotificationClient(
				options(new JMSCommunicationOptions()), options(new JMSSenderOptions()));
		receiver.addResourceChangedListener(listener);
		receiver.register();
		ResourceStoreNotificationClient sender = new ResourceStoreNotificationClient(
				new NotificationClientImpl(null, options(new JMSSenderOptions())));

		// the subscriber connects on its own thread; announce until it hears
		String[] names = null;
		// The loop runs at most 20 rounds of a 500 ms poll, so the test waits about ten seconds
		// before giving up. If nothing arrives, names stays null and the assertion below fails.
		for (int i = 0; i < 20 && names == null; i++)
		{
			sender.notifyResourcesChanged(List.of("Project/letter.mtx"));
			names = listener.received.poll(500, TimeUnit.MILLISECONDS);
		}
		assertArrayEquals(new String[] { "Project/letter.mtx" }, names);
		receiver.unregister();
	}

	@Test
	void notificationsStillArriveAfterAListenerFailedOnTheReceivingThread() throws Exception
	{
		QueueingListener listener = new QueueingListener();
		// Kept in a variable so the failing listener can be attached to the same client that feeds
		// the resource listener, and so the finally block can terminate it.
		NotificationClientImpl client = new NotificationClientImpl(options(new JMSCommunicationOptions()),
				options(new JMSSenderOptions()));
		try
		{
			ResourceStoreNotificationClient receiver = new ResourceStoreNotificationClient(client);
			receiver.addResourceChangedListener(listener);
			receiver.register();
			// acknowledged notifications are handled on the receiving thread itself
			client.addListener(event -> {
				if (event.getResponseType() == NotificationResponseType.ACKNOWLEDGE)
					throw new IllegalStateException("listener failed");
			});
			NotificationClientImpl senderClient = new NotificationClientImpl(null, options(new JMSSenderOptions()));
			ResourceStoreNotificationClient sender = new ResourceStoreNotificationClient(senderClient);
			String[] names = null;
			for (int i = 0; i < 20 && names == null; i++)
			{
				sender.notifyResourcesChanged(List.of("Project/letter.mtx"));
				names = listener.received.poll(500, TimeUnit.MILLISECONDS);
			}
			// An ACKNOWLEDGE notification for the resource store makes the listener above throw on
			// the receiving thread.
			senderClient.broadcastNotification(NotificationEvent.ID_CLIENT_UNKNOWN, ComponentId.RESOURCESTORE,
					NotificationResponseType.ACKNOWLEDGE,
					new ResourceNotificationSerializer().serialize(List.of("Project/base.mtx"), false));
			// Sent after the failure; its arrival shows that the receiving thread kept delivering.
			sender.notifyResourcesChanged(List.of("Project/form.mtx"));
			// Drains late copies from the warm-up loop and anything the acknowledged notification
			// delivered. It stops at form.mtx, or when a 5 second poll returns null.
			while ((names = listener.received.poll(5, TimeUnit.SECONDS)) != null && !"Project/form.mtx".equals(names[0]))
				;
			assertArrayEquals(new String[] { "Project/form.mtx" }, names);
		}
		finally
		{
			client.terminate();
		}
	}
}
