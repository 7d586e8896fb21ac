/*
 * Buffers a written message and hands it to LocalCommunication. preSend installs a fresh buffer,
 * and finishSend turns it into an input stream delivered synchronously to each registered client.
 * postSend drops the buffer. finishSend relies on preSend having run, since it casts mOutput to
 * the buffer type.
 */
package de.dorrevia.notifications.client.local;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.notifications.client.Sender;
import de.dorrevia.notifications.client.SenderException;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;

import java.io.InputStream;

public class LocalSender extends Sender
{
	private final LocalCommunication mCommunication;

	public LocalSender(JMSSenderOptions options, String secretHash, LocalCommunication communication)
    {
	    super(options, secretHash);
	    mCommunication = communication;
    }

    protected void finishSend()
    {
		InputStream input = ((ByteArrayInputOutputStream) mOutput).toInputStream();
		mCommunication.receiveMessage(input);
    }
    
    protected void postSend()
    {
		mOutput = null;
    }
    
    protected void preSend() throws SenderException
    {
		mOutput = new ByteArrayInputOutputStream();
	}

}
