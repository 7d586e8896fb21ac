/*
 * Reads a service's pool limits (maxTotal, minIdle and maxIdle) once, at construction, from the
 * shared Configuration instance. It then serves them, with the service name and logger, to
 * ServicePool through PoolConfiguration.
 */
package de.dorrevia.moms.service.common.factory.pool;

import de.dorrevia.base.configuration.Configuration;
import de.dorrevia.base.configuration.ConfigurationEntryDescriptor;
import de.dorrevia.logging.Log;
import de.dorrevia.moms.service.client.common.MomsServiceException;

public class IniPoolConfiguration implements PoolConfiguration
{
	private String serviceName;
	private Log logger;
	private int maxTotal;
	private int minIdle;
	private int maxIdle;

	public IniPoolConfiguration(String serviceName, Log logger) throws MomsServiceException
	{
		this.serviceName = serviceName;
		this.logger = logger;

		// All three entries share one section key built from the service name: for example, the
		// service "Order" reads the section "M/OMS|Order|Pool". The int casts rely on resolve
		// returning an Integer.
		try
		{
			Configuration configuration = Configuration.getInstance();
			maxTotal = (int) configuration
					.resolve(new ConfigurationEntryDescriptor("M/OMS|" + serviceName + "|Pool", "maxTotal", Integer.class, -1, null));
			minIdle = (int) configuration
					.resolve(new ConfigurationEntryDescriptor("M/OMS|" + serviceName + "|Pool", "minIdle", Integer.class, -1, null));
			maxIdle = (int) configuration
					.resolve(new ConfigurationEntryDescriptor("M/OMS|" + serviceName + "|Pool", "maxIdle", Integer.class, -1, null));
		}
		catch (Exception e)
		{
			// Any failure, including a failed cast, is rethrown as MomsServiceException, so no
			// half-filled configuration object is returned.
			throw new MomsServiceException(e);
		}
	}

	@Override
	public int getMaxTotal()
	{
		return maxTotal;
	}

	@Override
	public int getMinIdle()
	{
		return minIdle;
	}

	@Override
	public int getMaxIdle()
	{
		return maxIdle;
	}

	@Override
	public String getServiceName()
	{
		return serviceName;
	}

	@Override
	public Log getLogger()
	{
		return logger;
	}
}
