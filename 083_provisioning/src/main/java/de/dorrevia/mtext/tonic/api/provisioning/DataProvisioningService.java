package de.dorrevia.mtext.tonic.api.provisioning;

import de.dorrevia.mtext.api.databinding.DataSource;

import java.util.Map;

/**
 * This interface can be implemented by the user to provide customer-specific evaluation logic for data sources.
 */
public interface DataProvisioningService
{
    /**
     * Called if a new data source should be determined.
     * @param context Context information.
     * @param source Data source identifier.
     * @param part Data part identifier.
     * @param options Additional options.
     * @return Data source for the dataset referenced by this source/part combination.
     * @throws DataProvisioningException Thrown in case of an error.
     */
    DataSource execute(DataProvisioningContext context, String source, String part, Map<String, String> options)
        throws DataProvisioningException;

    /**
     * Called to check for available sources.
     * @param context Context information.
     * @param source Data source identifier.
     * @param part Data part identifier.
     * @return True if the source is supported.
     */
    boolean supports(DataProvisioningContext context, String source, String part);
}
