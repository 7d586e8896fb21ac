/*
 * Pools connections per set of connection attributes. A Guava LoadingCache maps each attributes
 * key to a holder that keeps a queue of idle connections. The cache creates a holder on first
 * lookup, and when it evicts or invalidates a holder, the removal listener closes it and destroys
 * its idle connections. A Sync object limits how many connections are out at once: either a fair
 * semaphore with one permit per cache slot, or a no-op. Each checkout takes a permit, and exactly
 * one later checkin or invalidateConnection must return it, or the permit count drifts.
 */
package de.dorrevia.mtext.pool.impl.guava;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import de.dorrevia.mtext.pool.MTextConnectionAttributes;
import de.dorrevia.mtext.pool.PooledConnection;
import de.dorrevia.mtext.pool.config.PoolConfig;
import de.dorrevia.mtext.pool.impl.ConnectionPoolImpl;
import de.dorrevia.mtext.pool.impl.PoolConnectionFactory;
import de.dorrevia.mtext.pool.impl.PooledConnectionImpl;
import de.dorrevia.util.context.ContextException;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class LoadingCacheConnectionPoolImpl implements ConnectionPoolImpl {

    private static class UserConnections {

        private final MTextConnectionAttributes mAttributes;
        private final Queue<PooledConnectionImpl> mEntries = new ConcurrentLinkedQueue<PooledConnectionImpl>();
        private volatile boolean mClosed;

        UserConnections(MTextConnectionAttributes attributes) {
            this.mAttributes = attributes;
        }

        /**
         * Reuses an idle connection if one is queued, otherwise makes a new one. A reused
         * connection that fails activation is destroyed and not requeued, and the exception goes
         * to the caller.
         */
        PooledConnectionImpl checkout(PoolConnectionFactory factory) throws Exception {
            PooledConnectionImpl result = mEntries.poll();
            if (result == null) {
                result = factory.makeObject(mAttributes);
            } else {
                try {
                    factory.activateObject(result);
                } catch (Exception e) {
                    factory.destroyObject(result);
                    throw e;
                }
            }

            return result;
        }

        /**
         * Invalidated connections are dropped here instead of being queued for reuse.
         */
        void checkin(PooledConnectionImpl connection) {
            if (!connection.isInvalidated()) {
                mEntries.add(connection);
            }
        }

        /**
         * The flag is set before the queue is drained, so a checkin that races with this close can
         * see it and drain again.
         */
        public void close(PoolConnectionFactory factory) {
            mClosed = true;
            PooledConnectionImpl connection;
            while ((connection = mEntries.poll()) != null) {
                factory.destroyObject(connection);
            }
        }
    }

    private interface Sync {

        public boolean tryAcquire() throws InterruptedException;

        public void release();
    }

    private static class NullSync implements Sync {

        @Override
        public boolean tryAcquire() {
            return true;
        }

        @Override
        public void release() {
        }
    }

    private static class SemaphoreSync implements Sync {

        private final Semaphore mSemaphore;
        private final int mTimeout;

        SemaphoreSync(int sizeOfCache, int timeout) {
            // A fair semaphore hands out permits to waiting threads in arrival order. Its permit
            // count equals the cache size: with size 2 and two connections out, a third checkout
            // waits.
            this.mSemaphore = new Semaphore(sizeOfCache, true);
            this.mTimeout = timeout;
        }

        @Override
        public boolean tryAcquire() throws InterruptedException {
            // a negative timeout waits without limit
            if (mTimeout < 0) {
                mSemaphore.acquire();
                return true;
            }
            // The timeout is in seconds. A false result makes checkout throw
            // NoSuchElementException.
            return mSemaphore.tryAcquire(mTimeout, TimeUnit.SECONDS);
        }

        @Override
        public void release() {
            mSemaphore.release();
        }

    }

    private final LoadingCache<MTextConnectionAttributes, UserConnections> mConnectionPool;
    private final PoolConnectionFactory mFactory;
    private final Sync mSync;

    public LoadingCacheConnectionPoolImpl(final PoolConnectionFactory factory,
            final PoolConfig config) throws ContextException {

        this.mFactory = factory;

        final int configSizeOfCache = config.getSizeOfCache();
        mConnectionPool = CacheBuilder.newBuilder()
                .maximumSize(configSizeOfCache)
                .removalListener(
                        new RemovalListener<MTextConnectionAttributes, UserConnections>() {
                            @Override
                            public void onRemoval(
                                    RemovalNotification<MTextConnectionAttributes, UserConnections> notification) {

                                // Runs on size eviction and on invalidateAll. Connections checked
                                // out at that moment are not in the queue, so they are left
                                // untouched.
                                notification.getValue().close(mFactory);
                            }
                        }).build(
                        new CacheLoader<MTextConnectionAttributes, UserConnections>() {
                            @Override
                            public UserConnections load(MTextConnectionAttributes key)
                                    throws Exception {

                                return new UserConnections(key);
                            }
                        });

        // a wait time of 0 disables limiting the number of checked out connections
        int maxWaitForConnectionTime = config.getMaxWaitForConnectionTime();
        // Any nonzero wait, including a negative one, selects the semaphore. Zero selects the
        // no-op that always grants.
        mSync = (maxWaitForConnectionTime != 0) ? new SemaphoreSync(configSizeOfCache,
                maxWaitForConnectionTime) : new NullSync();
    }

    @Override
    public PooledConnectionImpl checkout(MTextConnectionAttributes connectionAttributes)
            throws Exception {

        // The permit is taken before the lookup. If the lookup or connection creation fails, the
        // permit is released so it is not lost.
        if (mSync.tryAcquire()) {
            try {
                // Creates a holder if none exists for these attributes. This may evict another
                // key's holder once the cache is full.
                UserConnections entries = mConnectionPool.getUnchecked(connectionAttributes);
                return entries.checkout(mFactory);
            } catch (Exception e) {
                mSync.release();
                throw e;
            }
        } else {
            throw new NoSuchElementException("Timeout waiting for free connection.");
        }
    }

    @Override
    public void checkin(PooledConnection pooledConnection) throws Exception {

        UserConnections entries = mConnectionPool.getUnchecked(pooledConnection
                .getConnectionAttributes());

        if (entries != null) {
            entries.checkin(PooledConnectionImpl.castFrom(pooledConnection));
            // If the holder was closed while this connection was being queued, draining again
            // destroys the connection instead of leaving it in a discarded holder.
            if (entries.mClosed) {
                entries.close(mFactory);
            }
            mSync.release();
        }
    }

    @Override
    public void close() throws Exception {
        // Evicts every holder, so the removal listener destroys all idle connections.
        mConnectionPool.invalidateAll();
    }

    @Override
    public void invalidateConnection(PooledConnection pooledConnection) throws Exception {
        // Returns the permit taken at checkout. The connection is destroyed rather than requeued.
        mSync.release();

        PooledConnectionImpl pooledConnectionImpl = PooledConnectionImpl.castFrom(pooledConnection);
        pooledConnectionImpl.invalidate();

        mFactory.destroyObject(pooledConnectionImpl);

    }

}
