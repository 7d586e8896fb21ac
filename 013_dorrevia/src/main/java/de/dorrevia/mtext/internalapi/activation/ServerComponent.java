/*
 * Describes one server component in a ServerList: its type, id and statistics. It also lets
 * java.beans property change listeners be added and removed.
 */
package de.dorrevia.mtext.internalapi.activation;

import java.beans.PropertyChangeListener;

/**
 * Server component information returned by the
 * {@link de.dorrevia.mtext.internalapi.activation.ServerList} interface.
 * 
 */
public interface ServerComponent
{
	public ServerType getServerType();
	
	public ServerStatistics getStatistics();
	
	public String getServerId();
	
	public void addPropertyChangeListener(PropertyChangeListener listener);
	
	public void removePropertyChangeListener(PropertyChangeListener listener);

}
