/*
 * Runs a named data provisioning on the GWT client by sending an asynchronous request through
 * LoadRequestBuilder. Unless the run is forced, the shared global handler decides whether it
 * proceeds. A DataProvisioningRequestCallback later reports the response or error back through
 * that handler to the caller's result handler. A failure while building the request is reported
 * synchronously instead.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import com.google.gwt.http.client.RequestException;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;

import java.util.List;

public class DataProvisioningExecutorGWT implements DataProvisioningExecutor {

    private final DataProvisioningGlobalHandler mGlobalHandler;
    
    public DataProvisioningExecutorGWT(DataProvisioningGlobalHandler globalHandler) {
        mGlobalHandler = globalHandler;
    }

    public void execute(DataProvisioning          dataProvisioning,
                        ResourceLoaderContext     resourceLoader,
                        String                    name,
                        List<DataProvisioningParam> params,
                        String                    dataMapping,
                        List<DataProvisioningParam> dataMappingParameters,
                        final DataProvisioningResultHandler resultHandler,
                        boolean                   forceExecution) throws DataProvisioningException, DataProvisioningPendingException 
    {
        // forceExecution bypasses the global handler's check; otherwise a false answer from
        // shouldExecute means no request is sent and the method returns without touching the
        // result handler.
        if (forceExecution || mGlobalHandler.shouldExecute(dataProvisioning, name, params, dataMapping, dataMappingParameters, resultHandler)) {
            FolderName base = BaseContext.checkBase(null);
            DataProvisioningRequestCallback callback = new DataProvisioningRequestCallback(name, resultHandler, mGlobalHandler);
            try {
                LoadRequestBuilder.executeDataProvisioning(name,
                                                           params,
                                                           base,
                                                           dataMapping,
                                                           dataMappingParameters, 
                                                           callback);
            }
            catch (RequestException e) {
                // A RequestException means no request went out, so the callback will never fire;
                // the failure is therefore passed to the global handler here and then also thrown
                // to the caller.
                DataProvisioningException failure = new DataProvisioningException(name, "Unexpected exception when building the data provisioning request.", e);
                mGlobalHandler.handleFailure(failure, resultHandler);
                throw failure;
            }
        }
    }

    @Override
    public void removePending(DataProvisioning dataProvisioning) {
        // Pending-state bookkeeping lives in the global handler, so the executor only delegates.
        mGlobalHandler.removePending(dataProvisioning);
    }
}
