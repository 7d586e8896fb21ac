/*
 * Runs a named provisioning with its parameters and mapping script, reporting results and failures
 * to the result handler; removePending withdraws pending runs of a provisioning instance.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;

import java.util.List;

public interface DataProvisioningExecutor
{
	void execute(DataProvisioning provisioning, ResourceLoaderContext resourceLoader, String name, List<DataProvisioningParam> parameters, String mappingScript,
		List<DataProvisioningParam> mappingParameters, DataProvisioningResultHandler resultHandler, boolean isProposal) throws DataProvisioningException, DataProvisioningPendingException;

	public void removePending(DataProvisioning provisioning);
}
