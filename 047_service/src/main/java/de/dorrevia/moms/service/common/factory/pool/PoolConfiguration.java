/*
 * Pool sizing, service name and logger that ServicePool applies to its pool and uses in debug
 * messages.
 */
package de.dorrevia.moms.service.common.factory.pool;

import de.dorrevia.logging.Log;

public interface PoolConfiguration
{
	String getServiceName();

	int getMaxTotal();

	int getMinIdle();

	int getMaxIdle();

	Log getLogger();

}
