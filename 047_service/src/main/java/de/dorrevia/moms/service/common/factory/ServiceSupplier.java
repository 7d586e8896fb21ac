package de.dorrevia.moms.service.common.factory;

import de.dorrevia.moms.service.client.common.MomsServiceException;
import de.dorrevia.moms.service.common.factory.pool.PooledService;

/**
 * Functional interface for services.
 */
@FunctionalInterface
public interface ServiceSupplier<T extends PooledService>
{
	/**
	 * Returns a service object.
	 *
	 * @return the service object.
	 */
	T get() throws MomsServiceException;

}
