/*
 * Receives a provisioning's outcome, a result tree or a failure, with a pluggable way of changing
 * nodes and access to the run's parameter updater and provisioning.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;

public interface DataProvisioningResultHandler
{
	/**
	 * DataProvisioning's handler calls updateParameters before it writes any nodes.
	 */
	interface ProvisioningParameterUpdater
	{
		void updateParameters();
		void restoreParameters();
	}
	
	interface DataNodeChangeStrategy
	{
		void setValue(DataNode node, Object value);
		DataNode createNode(DataNode parent, AbstractDataNodeDef def);
	}
	
	void handleResult(DataProvisioningResultNode data);
	void handleFailure(DataProvisioningException error);
	public void setDataNodeChangeStrategy(DataNodeChangeStrategy value);
	ProvisioningParameterUpdater getParameterUpdater();
	DataProvisioning getDataProvisioning();
}
