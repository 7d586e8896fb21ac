package de.dorrevia.mtext.workbench.controlcenter.api;

/**
 * Subscribers register through IServerDescriptorRegistry, and both callbacks receive the affected
 * descriptor.
 */
public interface IDescriptorChangeListener {
	
	/**
	 * Called when a server descriptor has been changed.
	 */
	public void descriptorChanged(IServerDescriptor repositoryDescriptor);

	/**
	 * Called when the connection state of a server descriptor has changed.
	 */
	public void descriptorConnection(IServerDescriptor repositoryDescriptor);

}
