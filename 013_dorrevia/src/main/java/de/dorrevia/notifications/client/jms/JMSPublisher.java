/*
 * Publishes raw byte payloads to a JMS topic. initialize() builds a naming environment, or passes
 * null to use system defaults, and asks a TopicConnectionFactoryProvider for the factory and
 * topic. It then keeps the connection, session and publisher in fields for later send() calls.
 * closeConnection() and terminate() release those three objects and null the fields, so
 * initialize() must succeed before send() is used.
 */
package de.dorrevia.notifications.client.jms;

import de.dorrevia.mtext.clientserver.naming.DefaultServerNames;
import de.dorrevia.mtext.jms.TopicConnectionFactoryProvider;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.notifications.client.SenderException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Topic;
import jakarta.jms.TopicConnection;
import jakarta.jms.TopicConnectionFactory;
import jakarta.jms.TopicPublisher;
import jakarta.jms.TopicSession;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

/**
 * JMS sender.
 * 
 */
public class JMSPublisher
{
  static final String MTEXT_NOTIFICATION_TOPIC_NAME = "dorrevia/MTextNotificationTopic";
  static final String TOPIC_CONNECTION_FACTORY = "dorrevia/MTextTopicConnectionFactory";
  private TopicPublisher mPublisher;
  private TopicSession mSession;
  private TopicConnection mConnection;
  private final JMSSenderOptions mOptions;

  public JMSPublisher(JMSSenderOptions options)
  {
    mOptions = options;
  }

  /**
   * Creates an initial context environment for use with JMS communication. The semantics of this
   * method depend on</br> the option useSystemDefaults of the sender options.</br>
   * If it is <code>true</code> it always returns null resulting in the default Java behaviour where
   * the environment</br>
   * is retrieved from system properties or the application resources files.</br>
   * If it is <code>false</code> it creates a Hashtable from the sender options to be used</br>
   * as initial context environment. The entries returned are the keys java.naming.factory.initial
   * (if given), java.naming.factory.url.pkgs,</br>
   * java.naming.provider.url (if given) and all additional properties of the sender options.</br>
   * 
   * @return The created Hashtable or <code>null</code> if system defaults are used.
   */
  private Hashtable getInitialContextEnvironment()
  {
    if (mOptions.useSystemDefaults())
    {
      return null;
    }
    else
    {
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
      // Additional properties are added after the explicit keys, so an entry with the same key
      // replaces the value set from the dedicated options.
      Properties addProp = options.getAdditionalProperties();
      if (addProp != null)
      {
        environment.putAll(addProp);
      }
      // Partition setup runs last, so it receives the fully built environment, including any
      // additional properties.
      DefaultServerNames.setupPartition(environment);
      return environment;
    }
  }

  @SuppressFBWarnings("SECLDAPI")
  public void initialize() throws SenderException
  {
    try
    {
      // The provider is closed when this block ends. The connection, session and publisher it
      // helped create stay open in the fields.
      try (TopicConnectionFactoryProvider provider = new TopicConnectionFactoryProvider(
                                                                                        getInitialContextEnvironment()))
      {
        TopicConnectionFactory topicFactory =
                                            provider.provideConnectionFactory(mOptions
                                                                                      .getTopicConnectionFactory());

        String user = mOptions.getNotificationUser();
        String pwd = mOptions.getNotificationPassword();
        // Without a user, the factory's no-credential connection is used. With a user, the
        // password is passed exactly as configured, even if it is null.
        if (user == null)

        {
          mConnection = topicFactory.createTopicConnection();
        }
        else
        {
          mConnection = topicFactory.createTopicConnection(user, pwd);
        }

        try
        {
          // A non-transacted session means each publish is sent immediately, with no commit step.
          mSession = mConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
          Topic topic = provider.provideTopic(mSession, mOptions.getNotificationTopicName());
          mPublisher = mSession.createPublisher(topic);
        }
        catch (JMSException e)
        {
          // Partially created resources are released before rethrowing. The outer catch calls
          // closeConnection again, which does nothing more because the fields are already null.
          closeConnection();
          throw e;
        }
      }
    }
    catch (Exception e)
    {
      Debug.reportException("NotificationClient: Cannot connect", e, 1);
      Debug.message("NotificationClient: Unable to communicate with the notification server (server probably down).",
                    2);
      closeConnection();
      throw new SenderException("NotificationClient: Cannot connect", e);
    }
  }

  /**
   * Each resource is closed in its own try block, so a failure on one does not stop the others.
   * The order is publisher, then session, then connection, from dependent to owner.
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
      Debug.reportException("Error closing JMS sender publisher", e);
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
      Debug.reportException("Error closing JMS sender session.", e, 3);
    }
    try
    {
      if (mConnection != null)
      {
        // The connection is stopped before it is closed, and errors from stopping are ignored
        // because close follows anyway.
        mConnection.stop();
      }
    }
    catch (JMSException e)
    {
      // ignore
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
      Debug.reportException("Error closing JMS sender connection", e);
    }

    // Clearing the fields makes later calls skip every close step.
    mPublisher = null;
    mSession = null;
    mConnection = null;
  }

  /**
   * The whole array becomes the body of one BytesMessage. On failure, the error is logged and
   * wrapped, but the connection is left open.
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
      Debug.reportException("NotificationClient: Cannot send", e, 1);
      Debug.message("NotificationClient: Unable to communicate with the notification server (server probably down).",
                    2);
      throw new SenderException("NotificationClient: Cannot send", e);
    }
  }

  public void terminate()
  {
    closeConnection();
  }
}
