/*
 * Callbacks that an activation server uses to report changed resources, the start and end of a
 * package activation, a received package, and the start and end of a repository synchronisation.
 * Each start and end callback takes the same identifying arguments, either package and project ids
 * or a source, so a listener can match them.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;

import java.util.List;

public interface ResourceActivationListener
{
	public abstract void resourcesChanged(MTextActivationServer server, List<String> resources);
	
	public abstract void activationStart(MTextActivationServer server, String packageId, String projectId);
	
	/**
	 * Apart from the ids, the end callback also reports whether the package is new and which
	 * version it has.
	 */
	public abstract void activationEnd(MTextActivationServer server, String packageId, String projectId, boolean isNew, String version);
	
	/**
	 * Unlike the other callbacks, this one takes the concrete MTextActivationServerImpl, not the
	 * MTextActivationServer interface.
	 */
	public abstract void activationPackageReceived(MTextActivationServerImpl server, String packageId, String projectId);
	
	public abstract void repositorySynchronizationStart(MTextActivationServer server, String source);
	
	public abstract void repositorySynchronizationEnd(MTextActivationServer server, String source, boolean success);
	
}
