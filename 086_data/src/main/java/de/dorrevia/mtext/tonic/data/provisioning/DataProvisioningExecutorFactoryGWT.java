/*
 * Registered GWT factory that builds DataProvisioningExecutorGWT instances with the global handler
 * held at creation time, so setGlobalHandler must run before newDataProvisioningExecutor for an
 * executor to see it.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform=Service.Platform.GWT)
public class DataProvisioningExecutorFactoryGWT implements DataProvisioningExecutorFactory {

    private DataProvisioningGlobalHandler mGlobalHandler;

    public DataProvisioningExecutor newDataProvisioningExecutor() {
        return new DataProvisioningExecutorGWT(mGlobalHandler);
    }

    public void setGlobalHandler(DataProvisioningGlobalHandler globalHandler) {
        mGlobalHandler = globalHandler;
    }

    public DataProvisioningGlobalHandler getGlobalHandler() {
        return mGlobalHandler;
    }    
}
