/*
 * Variant of the MText notification client that keeps traffic in-process. Instead of JMS it uses
 * the shared LocalCommunication instance, both as the client's communication object and inside
 * every sender it creates.
 */
package de.dorrevia.mtext.clientserver.notifications.local;

import de.dorrevia.mtext.clientserver.notifications.MTextNotificationClient;
import de.dorrevia.notifications.Communication;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.client.NotificationClientException;
import de.dorrevia.notifications.client.Sender;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;
import de.dorrevia.notifications.client.local.LocalCommunication;
import de.dorrevia.notifications.client.local.LocalSender;

/**
 * Subclass to create local sender objects.
 *
 */
public class LocalNotificationClient extends MTextNotificationClient
{
  /**
   * Filled on first use by getCommunication; access to it is not synchronized.
   */
  private LocalCommunication mCommunication;
  
  public LocalNotificationClient(JMSCommunicationOptions communicationOptions, JMSSenderOptions senderOptions) throws NotificationClientException
  {
    super(communicationOptions, senderOptions);
  }
  
  @Override
  protected Sender getNewSender(ComponentId component, long linkId)
  {
    // Every sender shares the one LocalCommunication, whatever the component and link id.
    return new LocalSender(getSenderOptions(), getSecretHashForSender(), getCommunication());
  }
  
  @Override
  protected Communication createCommunication(JMSCommunicationOptions options)
  {
    // The JMS options are ignored; the local singleton is returned instead.
    return getCommunication();
  }

  private LocalCommunication getCommunication()
  {
    if (mCommunication == null)
      mCommunication = LocalCommunication.getInstance();
    return mCommunication;
  }
}
