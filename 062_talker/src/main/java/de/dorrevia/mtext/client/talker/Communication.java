package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.TaskResultSet;

/**
 * <code>Communication</code> is the communication interface used by an
 * MText client to send requests to the server.
 * <p>
 * To get an instance of <code>Communication</code>, you could call the
 * <code>connect()</code>-method of the
 * <code>ClientCommunicationFactory</code>.
 * <p>
 * The <code>Communication</code>-object creates a talker-object according to
 * the CommType of the <code>CommOptions</code>-object which was set in connect().
 * <p>
 * For a new communication type, you need a new implementation of this interface.
 * This new implementation must be done in a Factory-pattern. This new Factory
 * can be set as a new class instead of the ClientCommunicationFactory (call
 * method <code>ClientCommunicationFactory.setClientCommunicationFactory()</code>).
 * 
 * @see ClientCommunicationFactory
 */
public interface Communication 
{

	/**
	 * Configures this Communication with the given <code>CommOptions</code>.
	 * Call this method after the instance for Communication has been created.
	 * @param aOptions the CommOptions to configure this communication with
	 * @return 0 on success, otherwise an error code
	 */
	public int configure(CommOptions aOptions);

	/**
	 * Opens this Communication, creating its talker.
	 * Call this method after the CommOptions are set in this Communication.
	 * @return 0 on success, otherwise an error code
	 */
	public int open();

    /**
     * Sends a <code>RequestData</code> object to the MTextServer and returns a
     * <code>TaskResultSet</code> object with the results of the request.
     * 
     * <p> 
     * Currently the Assynchrone communication is not implemented!
     * </p>
     * 
     * <p>
     * Do not use the communication any more if this method threw
     * an <code>MTextCommunicationException</code>. Use cleanup and
     * connect again instead.
     * </p>
     *
     * <b>IMPLEMENTATION-ATTENTION:</b>
     * This method must be thread-safe.
     *
     * @param aRequestData
     *            The RequestData-object with the task list.
     * @param waitForResult
     *            A flag whether the call waits for the result (synchronous
     *            communication); asynchronous communication is currently not
     *            implemented.
	 * @return the task result set
     * @throws MTextCommunicationException Indicates a problem with the MText communication having happened
     */
	public TaskResultSet execute(RequestData aRequestData, boolean waitForResult) throws MTextCommunicationException;

	/**
	 * This method is used to signal to the underlying implementation that the given Runnable must be called if an authentication
	 * problem occurs.
	 * <p>
	 * This is useful to handle auth problems while running. So a retry can be done with the supplied authentication method so the 
	 * existing connections can be used (and not broken as e.g. when a new connection is created).
	 * 
	 * @param failOverAuth - the Runnable that does the proper authentication (e.g. by calling one of the callAuth methods)
	 */
	public void callAuth(Runnable failOverAuth);
}
