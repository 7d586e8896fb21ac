package de.dorrevia.mtext.client;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.client.talker.ClientTalkerRegistrar;

/**
 * The MText factory base class
 * 
 */
public abstract class FactoryImpl
{
	/** Option name for the technical user login. */
	public static final String DORREVIA_MTEXT_TECHNICALUSERLOGIN = "dorrevia.mtext.technicaluserlogin";
	
	/** Set if this object has been terminated */
	private boolean mTerminated = false;

	/**
	 * This runs once, when the class is loaded, so the client talkers are registered before any
	 * subclass instance exists.
	 */
	static
	{
		ClientTalkerRegistrar.register();
	}

	/**
	 * Checks if the factory has already be terminated
	 * @throws MTextException
	 *             if the factory has already be terminated
	 */
	protected void checkTerminated() throws MTextException
	{
		// close() only sets the flag, so each operation must call this itself to refuse work.
		if (mTerminated)
			throw new MTextException("MTextFactory has already been closed.");
	}

	/**
	 * Closes the MText factory. No more jobs can be created using this
	 * factory.
	 */
	public void close()
	{
		// Closing is one-way; nothing in this class clears the flag again.
		mTerminated = true;
	}
	
	/**
	 * Does the MText factory execute jobs offline within the same JVM?
	 */
	protected boolean isOffline()
	{
		// By default jobs run remotely; subclasses may override this.
		return false;
	}
}
