/*
 * Contract for a factory that hands out a supplier of pooled services; its close() throws no
 * checked exception, unlike Closeable.
 */
package de.dorrevia.moms.service.common.factory;

import de.dorrevia.moms.service.common.factory.pool.PooledService;

import java.io.Closeable;

public interface PooledServiceFactory<T extends PooledService> extends Closeable
{

	ServiceSupplier<T> getServiceSupplier();

	@Override
	void close();
}
