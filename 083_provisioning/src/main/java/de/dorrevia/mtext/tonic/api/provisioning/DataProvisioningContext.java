package de.dorrevia.mtext.tonic.api.provisioning;

import de.dorrevia.mtext.api.ResourceProvider;

/**
 * This interface is used to provide information to a data provisioning service.
 */
public interface DataProvisioningContext
{
    /**
     * Provides the resource provider.
     * @return Resource provider.
     */
    ResourceProvider getResourceProvider();
}
