/*
 * Publishes byte payloads as JMS bytes messages on a topic, and initialize must run before send.
 * initialize builds a naming environment from the options, or none when system defaults apply, and
 * looks up the connection factory. It then opens a connection, a non-transacted auto-acknowledge
 * session and a publisher for the configured topic. send reuses that session and publisher for
 * each message. closeConnection releases all three and nulls them, so initialize can run again
 * afterwards.
 */
package de.dorrevia.notifications.client.jms;

import de.dorrevia.mtext.clientserver.naming.DefaultServerNames;
import de.dorrevia.mtext.jms.TopicConnectionFactoryProvider;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.notifications.client.SenderException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Session;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnection;
import jakarta.jms.TopicConnectionFactory;
import jakarta.jms.TopicPublisher;
import jakarta.jms.TopicSession;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

public class JMSPublisher
{
	private TopicPublisher mPublisher;
	private TopicSession   mSession;
	private final JMSSenderOptions mOptions;
	
	static final String  MTEXT_NOTIFICATION_TOPIC_NAME = "dorrevia/MTextNotificationTopic";
	static final String  TOPIC_CONNECTION_FACTORY = "dorrevia/MTextTopicConnectionFactory";

	public JMSPublisher(JMSSenderOptions options)
	{
		this.mOptions = options;
	}

	/**
	 * Set by initialize and cleared by closeConnection together with mSession and mPublisher.
	 */
	private TopicConnection mConnection;

	/**
	 * Returns null for system defaults, leaving the naming settings to
	 * TopicConnectionFactoryProvider. Otherwise the factory class is added only when non-empty and
	 * the provider URL only when non-null. The naming URL is always put, so it must not be null,
	 * because Hashtable rejects null values. Additional properties are copied last and override
	 * any earlier key of the same name.
	 */
	private Hashtable getInitialContextEnvironment()
	{
		if (mOptions.useSystemDefaults())
		{
			return null;
		}
		Hashtable environment = new Hashtable();
		JMSSenderOptions options = mOptions;
		
		String initialContextFactory = options.getInitialContextFactory();
		if (!StringUtilities.isEmpty(initialContextFactory))
		{
			environment.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		}
		environment.put(Context.URL_PKG_PREFIXES, options.getNamingUrl());
		String providerUrl = options.getProviderUrl();
		if (providerUrl != null)
		{
			environment.put(Context.PROVIDER_URL, providerUrl);
		}
		Properties addProp = options.getAdditionalProperties();
		if (addProp != null)
		{
			environment.putAll(addProp);
		}
		DefaultServerNames.setupPartition(environment);
		return environment;
	}

	/**
	 * Obtain the connection.
	 */
	@SuppressFBWarnings("SECLDAPI")
	public void initialize() throws SenderException
	{
		// Only the provider is scoped to this block; the connection, session and publisher are
		// kept in fields for later sends.
		try (TopicConnectionFactoryProvider provider = new TopicConnectionFactoryProvider(getInitialContextEnvironment()))
		{
			TopicConnectionFactory topicFactory = provider.provideConnectionFactory(mOptions.getTopicConnectionFactory());

			String user = mOptions.getNotificationUser();
			String pwd = mOptions.getNotificationPassword();
			// A null user selects the factory's credential-free connection; otherwise user and
			// password are both passed.
			if (user == null)
			{
				mConnection = topicFactory.createTopicConnection();
			}
			else
			{
				mConnection = topicFactory.createTopicConnection(user, pwd);
			}
			// A failure after the connection exists closes it before rethrowing, and the outer
			// catch then finds the fields already null.
			try
			{
				mSession = mConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
				Topic topic = provider.provideTopic(mSession, mOptions.getNotificationTopicName());
				mPublisher = mSession.createPublisher(topic);
			}
			catch (JMSException ex)
			{
				closeConnection();
				throw ex;
			}
		}
		catch (Exception ex) 
		{
            // Any failure, including the factory lookup, is logged and wrapped in SenderException,
            // with all three fields left null.
            Debug.reportException("NotificationClient: Cannot connect", ex, 1); //$NON-NLS-1$
            Debug.message("NotificationClient: Unable to communicate with the notification server (server probably down).", 2); //$NON-NLS-1$
            closeConnection();
            throw new SenderException("NotificationClient: Cannot connect", ex);
		}
	}

	/**
	 * Each close has its own try, so one failure does not keep later resources open; errors from
	 * stop are dropped. The fields are nulled regardless, so a second call does nothing.
	 */
	protected void closeConnection() 
	{
	    try 
	    {
	        if (mPublisher != null) 
	        {
	            mPublisher.close();
	        }
	    }
	    catch (JMSException e) 
	    {
	        Debug.reportException("Error closing JMS sender publisher", e); //$NON-NLS-1$
	    }

	    try 
	    {
	        if (mSession != null) 
	        {
	            mSession.close();
	        }
	    }
	    catch (JMSException e) 
	    {
	        Debug.reportException("Error closing JMS sender session.", e, 3); //$NON-NLS-1$
	    }

	    try 
	    {
	        if (mConnection != null) 
	        {
	            mConnection.stop();
	        }
	    }
	    catch (JMSException ignored) 
	    {
	    }

	    try 
	    {
	        if (mConnection != null) 
	        {
	            mConnection.close();
	        }
	    }
	    catch (JMSException e) 
	    {
	        Debug.reportException("Error closing JMS sender connection", e); //$NON-NLS-1$
	    }

	    mPublisher = null;
	    mSession = null;
	    mConnection = null;
	}
	
	/**
	 * Needs a prior successful initialize. A JMS failure is logged and rethrown without closing
	 * anything, so recovery is left to the caller.
	 */
	void send(byte[] out) throws SenderException
	{
		try 
		{
			BytesMessage message = mSession.createBytesMessage();
			message.writeBytes(out);
			mPublisher.publish(message);
		}
		catch (JMSException e) 
		{
			Debug.reportException("NotificationClient: Cannot send", e, 1); //$NON-NLS-1$
			Debug.message("NotificationClient: Unable to communicate with the notification server (server probably down).", 2); //$NON-NLS-1$
			throw new SenderException("NotificationClient: Cannot send", e);
		}
	}
	
	public void terminate()
	{
		closeConnection();
	}

}
