package de.dorrevia.mtext.internalapi.activation;

/**
 * Provides a list of mtext server components. Used by
 * {@link de.dorrevia.mtext.internalapi.activation.MTextActivation} to inform
 * about existing server components.
 * 
 */
public interface ServerList
{
	public int getCount();
	
	/**
	 * Pair with getCount() to visit every component by index.
	 */
	public ServerComponent getServerComponent(int index);

}
