package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.clientserver.RequestData;
import de.dorrevia.mtext.clientserver.TaskResultSet;
import de.dorrevia.mtext.util.debug.Debug;

/**
 * <code>ClientTalkerCommunication</code> is implemented according to the <code>Communication</code>-interface and
 * the <code>ClientCommunication</code>-class.
 *
 * <p>
 * To get an instance of <code>Communication</code>, call the <code>connect()</code>-method of the
 * <code>ClientCommunicationFactory</code>.
 * <p>
 * <code>ClientTalkerCommunication</code> objects use a <code>ClientTalker</code> object (the type of it is configured
 * according to CommOptions).
 * <p>
 * All objects of this type are "passiv": They wait for a call of <code>execute()</code> and propagate this call to the
 * <code>ClientTalker</code>-object, which is responsible for the communication with the MText server.
 * 
 * @see Communication
 * @see ClientCommunicationFactory
 * @see ClientTalker
 */
public class ClientTalkerCommunication extends ClientCommunication
{
	/**
	 * Created by open from the factory registered for the CommType; null before a successful open
	 * and after cleanup.
	 */
	protected ClientTalker mTalker;

	protected ClientTalkerCommunication()
	{}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dorrevia.mtext.client.talker.Communication#execute(de.dorrevia.mtext.clientserver.RequestData, boolean)
	 */
	@Override
	public TaskResultSet execute(RequestData requestData, boolean waitForResult) throws MTextCommunicationException
	{
		TaskResultSet result;
		// Without a talker, nothing is sent and null is returned.
		if (mTalker == null)
			return null;
		// set request data and talk
		synchronized (mTalker)
		{
			// Locking the talker keeps setting the request data and talking together, so
			// concurrent callers cannot overwrite each other's request.
			mTalker.setRequestData(requestData);
			// Only synchronous calls are handled; false throws.
			if (waitForResult)
				result = mTalker.talk();
			else
				throw new UnsupportedOperationException("Assynchronous communication yet not implemented.");
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dorrevia.mtext.client.talker.Communication#open()
	 */
	@Override
	public int open()
	{
		// check types and create client talker accordingly
		int commType = mOptions.getCommType();
		int result;
		
		// An unregistered CommType or a failing factory gives 1 and leaves mTalker null, so
		// execute then returns null.
		ClientTalkerFactory factory = ClientTalkerRegistry.getInstance().get(commType);
		if (factory != null)
		{
			try
			{
				mTalker = factory.createTalker(mOptions, this.isConnectActivationServer());
				result = 0;
			}
			catch (Exception e)
			{
				Debug.reportException("Unable to open communication.", e, 2);
				result = 1;
			}
		}
		else
		{
			Debug.message("Invalid CommConfig.", 2);
			result = 1;
		}
		return result;
	}

	/**
	 * Cleans up after using communication.
	 * Do not use the communication object after calling this method.
	 */
	public void cleanup()
	{
		// The talker is cleaned up before super.cleanup releases the options.
		if (mTalker != null)
		{
			mTalker.cleanup();
			mTalker = null;
		}
		super.cleanup();
	}

    /**
     * This method is used to signal to the underlying implementation that the given Runnable must be called if an authentication
	 * problem occurs.
     * <p>
     * This is useful to handle auth problems while running. So a retry can be done with the supplied authentication method so the 
	 * existing connections can be used (and not broken as e.g. when a new connection is created).
     *
	 * @param failOverAuth - the Runnable that does the proper authentication (e.g. by calling one of the callAuth methods)
     * @see de.dorrevia.mtext.client.talker.Communication#callAuth(Runnable)
     */
	@Override
	public void callAuth(Runnable failOverAuth)
	{
		// only talkers implementing SupportCallAuth handle this
		if (mTalker instanceof ClientTalker.SupportCallAuth) {
			((ClientTalker.SupportCallAuth) mTalker).callAuth(failOverAuth);
		}
	}
}
