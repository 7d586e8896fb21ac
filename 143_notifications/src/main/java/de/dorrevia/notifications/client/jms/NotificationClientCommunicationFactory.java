/*
 * Picks, once per process, between JMS-backed and in-process communication and senders. The first
 * createCommunication or createSender call reads the LocalOnly setting and caches this factory or
 * the local subclass. Later calls reuse that cached instance until setFactory replaces it.
 * Subclasses supply other implementations by overriding the two protected new methods.
 */
package de.dorrevia.notifications.client.jms;

import de.dorrevia.notifications.Communication;
import de.dorrevia.notifications.api.client.NotificationClientException;
import de.dorrevia.notifications.client.Sender;
import de.dorrevia.notifications.client.SenderException;
import de.dorrevia.notifications.client.local.LocalNotificationClientCommunicationFactory;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

public class NotificationClientCommunicationFactory
{
	private static NotificationClientCommunicationFactory FACTORY;
	
	protected Communication newCommunicationInstance(JMSCommunicationOptions options) throws NotificationClientException
	{
	    return JMSCommunication.getInstance(options);
	}
	
	public static Communication createCommunication(JMSCommunicationOptions options) throws NotificationClientException
	{
		return getFactory().newCommunicationInstance(options); 
	}
	
	/**
	 * The class lock makes concurrent first calls agree on a single cached instance.
	 */
	private static NotificationClientCommunicationFactory getFactory()
	{
		synchronized (NotificationClientCommunicationFactory.class)
		{
			if (FACTORY == null)
			{
				FACTORY = isNotificationLocalOnly() ? new LocalNotificationClientCommunicationFactory() : new NotificationClientCommunicationFactory();
			}
			return FACTORY;
		}
	}
	
	/**
	 * A missing key yields the default false, and a ContextException also yields false, so JMS is
	 * the fallback.
	 */
	public static boolean isNotificationLocalOnly()
	{
		boolean notificationLocal;
		try
		{
			notificationLocal = SerieMContext.getInstance().getBoolean(new String[] {"SerieM", "Notification"}, "LocalOnly", false);
		}
		catch (ContextException e)
		{
			notificationLocal = false;
		}
		return notificationLocal;
	}
	
	protected Sender newSenderInstance(JMSSenderOptions options, String secretHash) throws SenderException
	{
		return new JMSSender(options, secretHash);
	}
	
	public static Sender createSender(JMSSenderOptions options, String secretHash) throws SenderException
	{
		NotificationClientCommunicationFactory factory = getFactory();
	    return factory.newSenderInstance(options, secretHash);
	}

	/**
	 * Replaces the cached factory; passing null makes the next call choose again from the
	 * LocalOnly setting.
	 */
	public static void setFactory(NotificationClientCommunicationFactory factory)
	{
		FACTORY = factory;
	}

}
