/*
 * Delivers notifications inside the same JVM through one shared instance. Clients added by open
 * receive each message passed to receiveMessage until terminate removes them. configure, execute
 * and open always return 0, and isConnected always reports true.
 */
package de.dorrevia.notifications.client.local;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.XmlPrintWriter;
import de.dorrevia.notifications.Communication;
import de.dorrevia.notifications.CommunicationOptions;
import de.dorrevia.notifications.client.ClientMessageProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class LocalCommunication implements Communication
{
	/**
	 * Guarded by the instance lock; a client added twice gets each message twice, and terminate
	 * removes one occurrence.
	 */
	private final ArrayList<ClientMessageProcessor> mClients = new ArrayList<ClientMessageProcessor>();

	private static final LocalCommunication INSTANCE = new LocalCommunication();
	
	private LocalCommunication()
	{
	}
	
	public static LocalCommunication getInstance()
	{
		return INSTANCE;
	}
	
	public int configure(CommunicationOptions options)
	{
		return 0;
	}

	public int execute()
	{
		return 0;
	}

	public int open(ClientMessageProcessor client, boolean ignoreConnectError)
	{
		synchronized(this)
		{
			mClients.add(client);
		}
		return 0;
	}

	public void terminate(ClientMessageProcessor client)
	{
		synchronized(this)
		{
			mClients.remove(client);
		}
	}

	public void writeToXml(XmlPrintWriter xml)
	{
	}

	/**
	 * The stream is first read fully into a buffer, so each client gets its own fresh stream over
	 * the same bytes. If reading fails, the error is logged and no client is called. Clients run
	 * while the lock is held.
	 */
	public void receiveMessage(InputStream in)
	{
		synchronized(this)
		{
			ByteArrayInputOutputStream received = new ByteArrayInputOutputStream();
			try
            {
	            received.readFrom(in);
            }
            catch (IOException e)
            {
            	Debug.reportException("Receive notification error.", e);
            	return;
            }
			for (int i = 0; i < mClients.size(); i++)
			{
				mClients.get(i).processMessage(received.toInputStream());
			}
		}
	}

	public boolean isConnected()
	{
		return true;
	}

}
