package de.dorrevia.mtext.internalapi.activation;

/**
 * Listener that observes the
 * {@link de.dorrevia.mtext.internalapi.activation.ServerList} interface in order
 * to receive new server components.
 * 
 */
public interface ServerListListener
{
	/**
	 * Receives the host name, type and statistics separately, not a ServerComponent.
	 */
	public void serverAdded(String hostName, ServerType type, ServerStatistics statistics);

}
