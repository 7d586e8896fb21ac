/*
 * Gives typed access to the key-value store inherited from ConfigurationImpl, under the keys
 * "executionStrategy" and "resourceTimestamp". A new instance starts with ROLLBACK_ON_FAILURE.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.JobExecutionStrategy;

import java.util.Date;

/**
 * Job configuration implementation.
 */
public class JobConfiguration extends ConfigurationImpl
{
    public JobConfiguration()
    {
        setExecutionStrategy(JobExecutionStrategy.ROLLBACK_ON_FAILURE);
    }
    
    public JobExecutionStrategy getExecutionStrategy()
    {
        return (JobExecutionStrategy)get("executionStrategy");
    }
    
    public void setExecutionStrategy(JobExecutionStrategy s)
    {
        put("executionStrategy", s);
    }
    
    public Date getResourceTimestamp()
    {
        Object d = get("resourceTimestamp");
        // A null or non-Date value under this key yields null instead of a cast error.
        return (d instanceof Date) ? (Date)d : null;
    }
    
    public void setResourceTimestamp(Date d)
    {
        put("resourceTimestamp", d);
    }
}
