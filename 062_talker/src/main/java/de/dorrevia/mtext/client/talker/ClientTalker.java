package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.clientserver.CommErrorInfo;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.RequestDataWriter;
import de.dorrevia.mtext.clientserver.StreamParserException;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.clientserver.TaskResultSetReader;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.Options;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Objects of class <code>ClientTalker</code> are responsible for exchanging
 * <code>RequestData-</code> and <code>TaskResultSet</code>-objects between
 * the client and the MTextServer.
 */
public abstract class ClientTalker {

    /**
     * Statistics shared by all talkers; talk updates the counters under the ClientTalker class
     * lock, and only while this flag is true.
     */
    public static boolean RECORD_COMMUNICATION_SIZE = false;
    public static int COMMUNICATION_COUNTER = 0;
    public static long OUTGOING_COMMUNICATION_SIZE = 0;
    public static long INCOMMING_COMMUNICATION_SIZE = 0;

    /**
     * Interface for classes that support client auth functionality via the {@code callAuth} method.
     */
    public interface SupportCallAuth
    {
   		void callAuth(Runnable failOverAuth);
    }

	/**
	 * Only used to label debug output.
	 */
	private int m_id = 0;
    /**
     * The options for setting up the communication.
     */
    protected Options m_Options = null;

    private RequestData m_RequestData = null;
    private TaskResultSetReader m_Reader = null;
    private RequestDataWriter m_Writer = null;

    public ClientTalker(int id, TaskResultSetReader aReader, RequestDataWriter aWriter, Options aOptions)
    {
    	m_id = id;
        m_Reader = aReader;
        m_Writer = aWriter;
        m_Options = aOptions;
    }


    /**
     * Sets the task list to be sent to the server.
     *
     * @param aRequestData
     *            The RequestData-object with the task list to be sent.
     */
    public void setRequestData(RequestData aRequestData) {
        m_RequestData = aRequestData;
    }

	/**
	 * Prints the data of the given <code>TaskResultSet</code> to the default
	 * output stream (see the class <code>Debug</code>).
	 * @param aTaskResultSet The <code>TaskResultSet</code>-object with the data to be printed.
	 */
	protected synchronized void printResults(TaskResultSet aTaskResultSet)
	{
		Debug.message("Result set of client #"+m_id+":", 5);
		if(aTaskResultSet != null)
		{
			aTaskResultSet.printResults("\t", 5);
		}
		else
		{
			Debug.message("\t no results", 5);
		}
	}

    /**
     * Sends and receives data according to the used protocol.
     *
     * @param aData
     *            The data to be sent.
     * @return An InputStream with the received data.
     */
    abstract protected InputStream communicate(byte[] aData) throws MTextCommunicationException;

    /**
     * Strategy hook.
     *
     * This method is called before talk() exchanges data with the server.
     */
    protected void preTalk() {
    }

    /**
     * Strategy hook.
     *
     * This method is called after talk() exchanged data with the server.
     */
    protected void postTalk() {
    }

    /**
     * Does the talking with the server.
     *
     * This method sends a RequestData-object to the server and returns the
     * TaskResultSet-object returned by the server.
     */
    public TaskResultSet talk() throws MTextCommunicationException {
        TaskResultSet resultSet = null;

        preTalk();

        // Without request data, reader or writer nothing is sent and null is returned; preTalk has
        // already run, postTalk does not.
        if ((m_RequestData != null) && (m_Reader != null) && (m_Writer != null)) {
            /* send the requestData to the server */
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                m_Writer.writeRequestData(os, m_RequestData);
            } catch (UncheckedIOException e) {
                // already reported by the writer
                throw new MTextCommunicationException(e.getMessage(), e.getCause());
            }
            Debug.message("Client " + m_id + ": RequestData sent.\n", 5);
            try {
                os.flush();
            } catch (IOException e) {
                Debug.reportException("Client "+m_id+": flushing output.", e, 2);
            }

            // Cleared before sending, so each request goes out at most once; a second talk without
            // a new setRequestData returns null.
            m_RequestData = null;
            byte[] data = os.toByteArray();
            // cleanup
            os = null;
            long sent = data.length;
            InputStream resultStream = this.communicate(data);
            // debug
            if (RECORD_COMMUNICATION_SIZE) {
                synchronized (ClientTalker.class) {
                    OUTGOING_COMMUNICATION_SIZE += sent;
                    if (resultStream != null) {
                        try {
                            // available() only estimates the readable bytes, so the incoming total
                            // can be lower than what is actually read.
                            INCOMMING_COMMUNICATION_SIZE += resultStream.available();
                        } catch (IOException e) {}
                    }
                    COMMUNICATION_COUNTER++;
                }
            }
            // cleanup
            data = null;

            try {
                // Protocol, transport and parser failures all become MTextCommunicationException;
                // after that the communication should not be reused.
                resultSet = m_Reader.readTaskResultSet(resultStream);
            } catch (CommErrorInfo e) {
                Debug.reportException("CommErrorInfo: " + e.getMessage(), e, 2);
                throw new MTextCommunicationException(e.getLocalizedMessage(), e);
            } catch (IOException e) {
                Debug.reportException("IOException: " + e.getMessage(), e, 2);
                throw new MTextCommunicationException(e.getMessage(), e);
            } catch (StreamParserException e) {
                Debug.reportException("StreamParserException: " + e.getMessage(), e, 2);
                throw new MTextCommunicationException(e.getMessage(), e);
            }
			if(Debug.isTraceEnabled())
			{
				Debug.message("Client " + m_id + ": ResultSet received.", 5);
				printResults(resultSet);
			}
            // Skipped when reading fails, because the exception leaves the method first.
            postTalk();
        } else {
            resultSet = null;
        }

        return resultSet;
    }

    /**
     * Cleans up after the calls of talk().
     */
    public void cleanup() {
        // Afterwards talk always returns null, since reader and writer are gone.
        m_Options = null;
        m_RequestData = null;
        m_Reader = null;
        m_Writer = null;
    }

}
