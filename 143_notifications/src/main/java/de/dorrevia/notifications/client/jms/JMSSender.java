package de.dorrevia.notifications.client.jms;

import de.dorrevia.notifications.client.Sender;
import de.dorrevia.notifications.client.SenderException;

import java.io.ByteArrayOutputStream;

/**
 * Buffers each message in memory and publishes it through JMSPublisher when sending finishes.
 */
public class JMSSender extends Sender
{
    private JMSPublisher     mPublisher;
    
	/**
	 * Connects at once, so an unreachable server makes construction throw SenderException.
	 */
	public JMSSender(JMSSenderOptions options, String secretHash) throws SenderException
	{
	    super(null, secretHash);
		mPublisher = new JMSPublisher(options);
		mPublisher.initialize();
	}

	public void close()
	{
		if (mPublisher != null)
		{
		    mPublisher.terminate();
		}
		mOptions = null;
		mPublisher = null;
	}
	
	protected void finishSend() throws SenderException
	{
		if (mOutput != null)
		{
		    byte[] out = ((ByteArrayOutputStream) mOutput).toByteArray();
		    // On failure the publisher is closed and initialized again and the same bytes are sent
		    // once more. A second failure propagates.
		    try
		    {
		        mPublisher.send(out);
		    }
		    catch (SenderException e)
		    {
		        mPublisher.terminate();
		        mPublisher.initialize();
		        mPublisher.send(out);
		    }
		}
	}

	protected void postSend()
    {
    }
    
    protected void preSend() throws SenderException
    {
        // enable deletion of bytearray output stream
        mOutput = null;
        mOutput = new ByteArrayOutputStream();
    }
}
