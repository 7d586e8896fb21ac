/*
 * Creates executors and stores the global handler set through setGlobalHandler.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

public interface DataProvisioningExecutorFactory
{
	public DataProvisioningExecutor newDataProvisioningExecutor();
	public void setGlobalHandler(DataProvisioningGlobalHandler handler);
	public DataProvisioningGlobalHandler getGlobalHandler();
}
