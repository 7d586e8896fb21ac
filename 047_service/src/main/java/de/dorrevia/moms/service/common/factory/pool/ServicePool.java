/*
 * Wraps a commons-pool2 GenericObjectPool of services built by a ServiceSupplier. Each borrow
 * installs a close listener, so closing the service returns it to the pool instead of releasing
 * it. Destruction clears that listener before closing, so the object is not handed back. An
 * optional PoolConfiguration supplies size limits, a five-second eviction interval and a logger
 * for debug output; without it, the pool keeps its defaults and nothing is logged. Callers borrow
 * with getObjectFromPool, close each service when done, and close the pool at the end.
 */
package de.dorrevia.moms.service.common.factory.pool;

import de.dorrevia.moms.service.common.factory.ServiceSupplier;

import java.util.Optional;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

public class ServicePool<T extends PooledService>
{
	private GenericObjectPool<T> pool;
	private Optional<PoolConfiguration> poolConfiguration;

	public ServicePool(ServiceSupplier<T> newObjectSupplier)
	{
		this(newObjectSupplier, Optional.empty());
	}

	public ServicePool(ServiceSupplier<T> newObjectSupplier, Optional<PoolConfiguration> poolConfiguration)
	{
		this.poolConfiguration = poolConfiguration;

		PooledObjectFactory<T> pooledObjectFactory = new BasePooledObjectFactory<T>()
		{
			@Override
			public T create() throws Exception
			{
				if (poolConfiguration.isPresent() && poolConfiguration.get().getLogger().isDebugEnabled())
				{
					poolConfiguration.get().getLogger().debug(
							"Pool for service " + poolConfiguration.get().getServiceName() + " create new object.");
				}

				// An exception from the supplier propagates out of borrowObject, so that borrow
				// fails.
				return newObjectSupplier.get();
			}

			@Override
			public PooledObject<T> wrap(T object)
			{
				return new DefaultPooledObject<T>(object);
			}

			@Override
			public void destroyObject(PooledObject<T> pooledObject) throws Exception
			{
				if (poolConfiguration.isPresent() && poolConfiguration.get().getLogger().isDebugEnabled())
				{
					poolConfiguration.get().getLogger().debug(
							"Pool for service " + poolConfiguration.get().getServiceName() + " destroy object.");
				}

				// The listener must be cleared first, or close would call returnObject on an
				// object the pool is destroying. For AbstractPooledService subclasses, close then
				// falls through to release.
				pooledObject.getObject().setCloseListener(null);
				pooledObject.getObject().close();
			}
		};

		pool = new GenericObjectPool<T>(pooledObjectFactory);
		if (poolConfiguration.isPresent())
		{
			pool.setMaxTotal(poolConfiguration.get().getMaxTotal());
			pool.setMinIdle(poolConfiguration.get().getMinIdle());
			pool.setMaxIdle(poolConfiguration.get().getMaxIdle());
			// Runs the evictor every 5000 ms, which also tops idle objects back up to minIdle;
			// this is only set when a configuration exists.
			pool.setTimeBetweenEvictionRunsMillis(5000);
		}
	}

	@SuppressWarnings("unchecked")
	public T getObjectFromPool() throws Exception
	{
		T service = pool.borrowObject();

		// closing the borrowed service hands it back to the pool
		service.setCloseListener(obj -> {
			// The listener receives the object as a PooledService, so it is cast back to T before
			// it is returned.
			returnObject((T) obj);
		});

		logPoolState("borrow");

		return service;
	}

	private void returnObject(T obj)
	{
		pool.returnObject(obj);

		logPoolState("return");
	}

	public void close()
	{
		pool.close();
	}

	private void logPoolState(String action)
	{
		// The pool counters are read only when debug logging is enabled, so the pool is not
		// queried otherwise.
		if (poolConfiguration.isPresent() && poolConfiguration.get().getLogger().isDebugEnabled())
		{
			int numActive = pool.getNumActive();
			int numIdle = pool.getNumIdle();
			long numCreated = pool.getCreatedCount();
			long numDestroyed = pool.getDestroyedCount();

			poolConfiguration.get().getLogger()
					.debug("Pool for service " + poolConfiguration.get().getServiceName() + " after " + action + ": numActive: "
							+ numActive + ", numIdle: " + numIdle + ", numCreated: " + numCreated + ", numDestroyed: " + numDestroyed
							+ ".");
		}
	}
}
