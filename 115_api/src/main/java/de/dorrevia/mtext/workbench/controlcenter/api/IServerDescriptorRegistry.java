/*
 * Exposes the server descriptors as an array and manages listeners for descriptor changes and
 * connection changes.
 */
package de.dorrevia.mtext.workbench.controlcenter.api;

public interface IServerDescriptorRegistry {
	
	public IServerDescriptor[] getServerDescriptors();
	
	public void addDescriptorChangeListener(IDescriptorChangeListener listener);
	
	public void removeDescriptorChangeListener(IDescriptorChangeListener listener);

}
