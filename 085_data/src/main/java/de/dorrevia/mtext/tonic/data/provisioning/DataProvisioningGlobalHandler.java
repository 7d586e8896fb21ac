/*
 * Hook over provisioning runs: shouldExecute gets a run's arguments and decides whether it goes
 * ahead, results and failures arrive with the run's result handler, and pending runs can be
 * withdrawn or queried.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import java.util.List;

public interface DataProvisioningGlobalHandler
{
	public boolean shouldExecute(DataProvisioning provisioning, String name, List<DataProvisioningParam> parameters, String mappingScript,
		List<DataProvisioningParam> mappingParameters, DataProvisioningResultHandler resultHandler);

	public void handleResult(DataProvisioningResultNode resultNode, DataProvisioningResultHandler resultHandler);

	public void handleFailure(DataProvisioningException exception, DataProvisioningResultHandler resultHandler);
	
	public void removePending(DataProvisioning provisioning);
	
	public boolean hasPending();
}
