package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.api.MTextException;

/**
 * Exception thrown if a data source has not been set. Carries the name of the missing data
 * source.
 */
public class DataSourceNotSetException extends MTextException
{
    /**
     * Name of the missing data source as the thrower passed it. It is null if null was given.
     */
    private final String mDataSourceName;
    
    public DataSourceNotSetException(String message,String dataSourceName)
    {
        super(message);
        mDataSourceName = dataSourceName;
    }
    
    public String getDataSourceName()
    {
        return mDataSourceName;
    }
}
