package de.dorrevia.mtext.util;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Borrowing never blocks or fails because the pool is empty. The maximum only limits how many idle
 * instances are kept for reuse. Extra returned instances are closed.
 */
@GwtIncompatible("Not used in GWT")
public class Pool<T> {
    public static final int DEFAULT_MAX_POOL_SIZE = 1;

    public interface PooledInstanceFactory<T> {
        T create();

        /**
         * Undo any changes the object may have on the shared environment i.e. empty queues/caches that used by this
         * object only, set back counters etc.
         * 
         * @param instance
         *            to cleanup
         */
        default void close(T instance) {
            // noop
        }

        /**
         * Refresh any changes the object may have on the shared environment i.e. empty queues/caches that used by this
         * object only and are used read only.
         * 
         * @param instance
         *            to refresh
         */
        default void refresh(T instance) {
            // noop
        }

    }

    /** Pooled instances available for borrowing */
    private final ConcurrentLinkedQueue<T> mAvailable;

    /**
     * The idle count is kept separately from the queue. returnInstance and terminate are
     * synchronized, so the count never exceeds mMaxPoolSize and nothing is queued after terminate.
     */
    private final AtomicInteger mAvailableSize;

    private final PooledInstanceFactory<T> mPoolObjectFactory;

    private final int mMaxPoolSize;

    private AtomicBoolean mTerminated = new AtomicBoolean(false);

    public Pool(PooledInstanceFactory<T> poolObjectFactory, int maxPoolSize) {
        this.mAvailable = new ConcurrentLinkedQueue<>();
        this.mAvailableSize = new AtomicInteger();
        this.mPoolObjectFactory = poolObjectFactory;
        this.mMaxPoolSize = maxPoolSize;
    }

    public Pool(PooledInstanceFactory<T> poolObjectFactory) {
        this(poolObjectFactory, DEFAULT_MAX_POOL_SIZE);
    }

    /**
     * Gets an available instance of the pool or creates a new one, if the pool is empty. Must always be given back by
     * {@link #returnInstance(Object)}.
     * 
     * @return the instance
     */
    public T borrowInstance() {
        T object = mAvailable.poll();
        if (object == null) {
            // create new instance if none available
            object = Objects.requireNonNull(mPoolObjectFactory.create());
        } else {
            // Decremented only when an instance actually came from the queue. Freshly created
            // instances were never counted.
            mAvailableSize.decrementAndGet();
        }

        return object;
    }

    /**
     * Return an instance. The caller must make sure, that the returned instance is not used anymore.
     * 
     * @param instance
     *            the instance to return
     */
    public synchronized void returnInstance(T instance) {
        // After terminate, or when the pool is full, the instance is closed through the factory
        // instead of being kept.
        if (mTerminated.get() || mAvailableSize.get() >= mMaxPoolSize) {
            mPoolObjectFactory.close(instance);
            return;
        }

        mAvailableSize.incrementAndGet();
        mAvailable.offer(instance);
    }

    /** Terminate this pool and close the available instances. */
    public synchronized void terminate() {
        // getAndSet makes sure the idle instances are closed only once, even if terminate is
        // called again or concurrently.
        if (!mTerminated.getAndSet(true)) {
            T object;
            while ((object = mAvailable.poll()) != null) {
                mAvailableSize.decrementAndGet();
                mPoolObjectFactory.close(object);
            }
        }
    }

    /** Refresh the available instances of this pool. */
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
