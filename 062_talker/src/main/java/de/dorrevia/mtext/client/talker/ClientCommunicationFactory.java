package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.api.ClientConfigurationException;

/**
 * <code>ClientCommunicationFactory</code> is a Singleton like utility class for
 * creating a new instance of an implicit <code>Communication</code> object
 * according to the selected CommType of the given <code>CommOptions</code>
 * parameter.
 * <p>
 * If the Id of the given commOptions is still 0, a new Id is taken from a
 * counter while locking on the factory class. The Id is set before the
 * Communication is instantiated.
 */
public class ClientCommunicationFactory
{
	/**
	 * Last Id handed out, guarded by the class lock; the first auto-assigned Id is 1.
	 */
	private static int mLastCommId = 0;
	private static ClientCommunicationFactory FACTORY = null;

	protected ClientCommunicationFactory() {
	}

	protected ClientCommunication internalConnect(CommOptions commOptions, boolean connectActivationServer) throws ClientConfigurationException
	{
		synchronized(ClientCommunicationFactory.class)
		{
			// Only an Id of 0 is replaced, so options reused for another connect keep their first
			// Id.
			if (commOptions.getID() == 0)
				commOptions.setID(++mLastCommId); // auto increment
		}
		// Order matters: open reads the activation server flag and the options, so both are set
		// first.
		ClientCommunication comm = createClientCommunication(commOptions);
		comm.setConnectActivationServer(connectActivationServer);
		comm.configure(commOptions);
		comm.open();
		return comm;
	}

	protected ClientCommunication createClientCommunication(CommOptions commOptions)
	{
		return new ClientTalkerCommunication();
	}

	public static ClientCommunication connect(CommOptions commOptions, boolean connectActivationServer) throws ClientConfigurationException
	{
		ClientCommunicationFactory lFactory;
		// The factory is copied under the lock, so internalConnect runs outside it and a factory
		// installed meanwhile only affects later connects.
		synchronized (ClientCommunicationFactory.class)
		{
			if (FACTORY == null)
				FACTORY = new ClientCommunicationFactory();
			lFactory = FACTORY;
		}
		return lFactory.internalConnect(commOptions, connectActivationServer);
	}

	public static void setClientCommunicationFactory(ClientCommunicationFactory aFactory)
	{
		synchronized(ClientCommunicationFactory.class)
		{
			FACTORY = aFactory;
		}
	}
}
