package de.dorrevia.mtext.util;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@GwtIncompatible("Not used in GWT")
public class Pool<T> {

	public static final int DEFAULT_MAX_POOL_SIZE = 1;
	
    public interface PooledInstanceFactory<T> {
        /**
         * No pooled object is available.
         * Create a new object.
         * @return New object, must not be null.
         */
        T create();

        /**
         * The object is dropped from the pool, either because the pool has been
         * stopped or because the pool is full.
         * Do any required cleanup.
         * Do not call {@link Pool#returnInstance(Object)} from this method.
         * @param instance    Object that was being pooled.
         */
    	default void close(T instance){}

        /**
         * The object should be refreshed.
         * @param instance    Object to refresh.
         */
    	default void refresh(T instance){}

    }

	private final ConcurrentLinkedQueue<T> mAvailable = new ConcurrentLinkedQueue<T>();
	/**
	 * Counts the queued instances itself, because ConcurrentLinkedQueue.size() walks the whole
	 * queue.
	 */
	private final AtomicInteger mAvailableSize = new AtomicInteger(0);
    private final PooledInstanceFactory<T> mPoolObjectFactory;
    private final int mMaxPoolSize;
    private AtomicBoolean mTerminated = new AtomicBoolean(false);

    public Pool(
            PooledInstanceFactory<T> poolObjectFactory,
            int maxPoolSize
            ) {
        mPoolObjectFactory = poolObjectFactory;
        mMaxPoolSize = maxPoolSize;
    }

    public Pool(PooledInstanceFactory<T> poolObjectFactory) {
    	this(poolObjectFactory, DEFAULT_MAX_POOL_SIZE);
    }

    /**
     * A queued instance is reused first. Only an empty queue leads to create(), and a null from
     * create() throws NullPointerException.
     */
    public T borrowInstance() {
        T object = mAvailable.poll();
        if (object == null) {
            object = mPoolObjectFactory.create();
            Objects.requireNonNull(object);
        } else {
        	mAvailableSize.decrementAndGet();
        }
        return object;
    }

    /**
     * After terminate(), or once mMaxPoolSize instances are idle, the instance is closed through
     * the factory instead of kept. With the default size 1, a second returned instance is closed.
     */
    public synchronized void returnInstance(T instance) {
        if (!mTerminated.get() && mAvailableSize.get() < mMaxPoolSize) {
            mAvailableSize.incrementAndGet();
            mAvailable.offer(instance);
        } else {
            mPoolObjectFactory.close(instance);
        }
    }

    public synchronized void terminate() {
    	// getAndSet lets only the first call close the idle instances.
    	if (!mTerminated.getAndSet(true)) {
            T object;
            while ((object = mAvailable.poll()) != null) {
                mAvailableSize.decrementAndGet();
                mPoolObjectFactory.close(object);
            }
    	}
    }

    /**
     * Call this when the pooled objects need to be refreshed.
     */
    public void refresh() {
        if (!mTerminated.get()) {
            for (T object : mAvailable) {
                mPoolObjectFactory.refresh(object);
            }
        }
    }

    public PooledInstanceFactory<T> getInstanceFactory() {
        return mPoolObjectFactory;
    }
}
