package de.dorrevia.mtext.client.talker;

/**
 * <code>ClientCommunication</code> is implemented according to the <code>Communication</code>-interface.
 */
public abstract class ClientCommunication implements Communication
{
	/**
	 * Set by configure and released by cleanup. Subclasses read it in open, so it is null before
	 * configure and after cleanup.
	 */
	protected CommOptions mOptions;
	private boolean mConnectActivationServer;
	protected ClientCommunication() {}

	@Override
	public int configure(CommOptions commOptions)
	{
		mOptions = commOptions;
		return 0;
	}

	@Override
	public int open()
	{
		return 0;
	}

	/**
	 * A second call finds the options already null and does nothing.
	 */
	public void cleanup()
	{
		if (mOptions != null)
		{
			mOptions.cleanup();
			mOptions = null;
		}
	}

	/**
	 * Returns, if the {@code connectActivationServer()}-method should be executed.
	 * @return true, if the {@code connectActivationServer()}-method is should be executed; otherwise false.
	 */
	public boolean isConnectActivationServer()
	{
		return mConnectActivationServer;
	}

	/**
	 * Sets, if the {@code connectActivationServer()}-method should be executed.
	 * @param connectActivationServer - true, if the {@code connectActivationServer()}-method is should be executed; otherwise false.
	 */
	public void setConnectActivationServer(boolean connectActivationServer)
	{
		mConnectActivationServer = connectActivationServer;
	}

	/**
	 * Does nothing by default; subclasses forward the callback where their talker supports it.
	 */
	@Override
	public void callAuth(Runnable failOverAuth)
	{

	}
}
