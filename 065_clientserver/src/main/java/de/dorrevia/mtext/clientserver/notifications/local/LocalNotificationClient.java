/*
 * Gives the base notification client in-process communication and senders instead of JMS ones,
 * while still passing the JMS options to the base constructor. Both the communication hook and
 * each new sender use one LocalCommunication, fetched lazily from LocalCommunication.getInstance
 * and then kept in a field.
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

public class LocalNotificationClient extends MTextNotificationClient
{
	/**
	 * Holds the result of LocalCommunication.getInstance; it stays null until getCommunication
	 * first runs.
	 */
	private LocalCommunication mCommunication;
    
    
    public LocalNotificationClient(final JMSCommunicationOptions communicationOptions,
    		final JMSSenderOptions senderOptions) throws NotificationClientException
    {
    	super(communicationOptions, senderOptions);
    }
    

    @Override
	protected Sender getNewSender(ComponentId componentId, long registrationId)
    {
   		// The component id and registration id are not used; each sender gets the shared sender
   		// options, the secret hash and the cached local communication.
   		return new LocalSender(getSenderOptions(), getSecretHashForSender(), getCommunication());
    }


	@Override
	protected Communication createCommunication(JMSCommunicationOptions options)
	{
		// The options argument is ignored, so the local communication is used whatever JMS
		// settings were given.
		return getCommunication();
	}
	
	
	/**
	 * Helper method, helping to get always the same local communication implementation.
	 * 
	 * @return Reference to the local communication instance.
	 */
	private LocalCommunication getCommunication()
	{
		if (mCommunication == null)
		{
			mCommunication = LocalCommunication.getInstance();
		}
		
		return mCommunication;
	}
	
    
}
