package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.util.debug.Debug;

/**
 * Base class for Lookup constructors that offer their services for getting e. g. JNDI objects in different classloader environments.
 * <p>
 * <strong>Attention:</strong> Make sure that your value is properly closed via the close() method (e.g. via a try-with-resources block) as
 * this will set the original classloader of the calling thread.
 *
 */
public abstract class ServiceLookup<T> implements AutoCloseable
{
    /** a flag whether the context classloader of the calling thread is switched to the classloader of this class */
    protected boolean mSwitchClassloader;
	/**
	 * True once the context classloader was replaced and mThreadClassloader holds the one to
	 * restore.
	 */
	private boolean mSwitched;
    private ClassLoader mThreadClassloader;
    protected boolean mSuccess;

	/**
	 * Create a new ServiceLookup.
	 * @param switchClassloader - flag whether the calling thread's classloader has to be switched or not
	 */
	public ServiceLookup(boolean switchClassloader)
    {
        mSwitchClassloader = switchClassloader;
    }

	/**
	 * Create the service based on the current configuration (such as the classloader switch).
	 * If the creation fails, it is tried once more with the other classloader variant.
	 * <p>
	 * <strong>Attention:</strong> Always have this method call closed via a try-with-resources block to ensure the correct re-setting of
	 * the calling thread's classloader. Check the "mSuccess" variable to see if everything went fine.
	 * @return the result as provided by the implementing method
	 */
    public final T create()
    {
    	// On a RuntimeException or Error the lookup is retried exactly once with the flag
    	// inverted; a second failure propagates and mSuccess stays false.
    	switchClassloader();
		T result;
    	try
    	{
    		result = createImpl();
		}
    	catch (RuntimeException | Error e)
    	{
            StringBuilder message = new StringBuilder();
            message.append(getClass().getName());
            message.append(": Connect ");
            if (mSwitchClassloader) {
                message.append(" with a modified ");
            }
            else
            {
                message.append(" with the original ");
            }
            message.append(" classloader failed. Trying again with the other classloader variant. ");
            message.append(e.getClass());
            message.append(" ");
            message.append(e.getMessage());
			Debug.message(message.toString(), 3);

			/** Try again with other classloader option */
			close();
			mSwitchClassloader = !mSwitchClassloader;
			switchClassloader();
			result = createImpl();
    	}
    	mSuccess = true;
		return result;
	}

	/**
	 * Switch the classloader, keeping the original one in a "private" local variable.
	 * @return this ServiceLookup instance after the classloader switch
	 */
	protected ServiceLookup switchClassloader()
    {
        // Only the first switch records the thread's classloader, so a repeated call cannot
        // overwrite it with the switched one.
        if (mSwitchClassloader && !mSwitched)
        {
            mThreadClassloader = Thread.currentThread().getContextClassLoader();
			mSwitched = true;
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        }
        return this;
    }

	/**
	 * Strategy method for creating the actual service by the implementing class.
	 * <p>
	 * When this method is called, the classloader has already been switched if configured.
	 * @return the service to be provided by this lookup
	 */
	protected abstract T createImpl();

	@Override
	public void close()
	{
		// Restores only if a switch happened; call it even when create throws.
		if (mSwitched)
		{
			Thread.currentThread().setContextClassLoader(mThreadClassloader);
		}
	}
}
