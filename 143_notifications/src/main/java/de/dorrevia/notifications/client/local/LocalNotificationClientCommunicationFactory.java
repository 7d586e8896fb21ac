/*
 * Local-only factory: communication is always the shared LocalCommunication, and each LocalSender
 * hands its output to that same instance. A sent message therefore reaches this JVM's registered
 * clients without JMS.
 */
package de.dorrevia.notifications.client.local;

import de.dorrevia.notifications.Communication;
import de.dorrevia.notifications.api.client.NotificationClientException;
import de.dorrevia.notifications.client.Sender;
import de.dorrevia.notifications.client.SenderException;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;
import de.dorrevia.notifications.client.jms.NotificationClientCommunicationFactory;

public class LocalNotificationClientCommunicationFactory extends NotificationClientCommunicationFactory
{
	public LocalNotificationClientCommunicationFactory()
    {
    }

	protected Communication newCommunicationInstance(JMSCommunicationOptions options) throws NotificationClientException
	{
		return LocalCommunication.getInstance();
	}
	
	protected Sender newSenderInstance(JMSSenderOptions options, String secretHash) throws SenderException
	{
		return new LocalSender(options, secretHash, LocalCommunication.getInstance());
	}

}
