/*
 * Implements the connection pool on a Commons Pool GenericKeyedObjectPool keyed by connection
 * attributes, so idle connections are reused only for matching attributes. The constructor maps
 * the pool config onto the pool, converting seconds to milliseconds, and the four methods delegate
 * borrow, return, invalidate and close.
 */
package de.dorrevia.mtext.pool.impl.commonspool;

import de.dorrevia.mtext.pool.MTextConnectionAttributes;
import de.dorrevia.mtext.pool.PooledConnection;
import de.dorrevia.mtext.pool.config.PoolConfig;
import de.dorrevia.mtext.pool.impl.ConnectionPoolImpl;
import de.dorrevia.mtext.pool.impl.PoolConnectionFactory;
import de.dorrevia.mtext.pool.impl.PooledConnectionImpl;
import de.dorrevia.util.context.ContextException;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class KeyedObjectPoolConnectionPoolImpl implements ConnectionPoolImpl {

    private final GenericKeyedObjectPool<MTextConnectionAttributes, PooledConnectionImpl> pool;

    public KeyedObjectPoolConnectionPoolImpl(PoolConnectionFactory connectionFactory, PoolConfig config)
            throws ContextException {

        this.pool = new GenericKeyedObjectPool<MTextConnectionAttributes, PooledConnectionImpl>(new ConnectionFactoryAdapter(connectionFactory));
        // E.g. a max idle time of 300 seconds lets an idle connection be evicted after 300000 ms,
        // checked every idle check interval.
        this.pool.setMinEvictableIdleTimeMillis(config.getMaxIdleTime() * 1000L);// miliseconds
        this.pool.setTimeBetweenEvictionRunsMillis(config.getIdleCheckInterval() * 1000L);// miliseconds
        this.pool.setMaxTotalPerKey(-1); // Unlimited
        // With no per-key limit, the cache size caps connections across all logins together.
        this.pool.setMaxTotal(config.getSizeOfCache());
        // Since borrowing blocks, a checkout waits up to this many milliseconds for a free slot
        // before the pool throws.
        this.pool.setMaxWaitMillis(config.getMaxWaitForConnectionTime() * 1000L);// miliseconds
        this.pool.setBlockWhenExhausted(true); // Fail on connection, not directly

        if (config.isValidityCheckOnCheckOut()) {
            this.pool.setTestOnBorrow(true);
        }

        if (config.isValidityCheckOnCheckIn()) {
            this.pool.setTestOnReturn(true);
        }

    }

    @Override
    public PooledConnectionImpl checkout(MTextConnectionAttributes connectionAttributes) throws Exception {

        return pool.borrowObject(connectionAttributes);
    }

    @Override
    public void checkin(PooledConnection pooledConnection) throws Exception {
        // The key is taken from the connection's own attributes, so the pool must find it equal to
        // the key it was borrowed under.
        pool.returnObject(pooledConnection.getConnectionAttributes(), PooledConnectionImpl.castFrom(pooledConnection));
    }

    @Override
    public void close() throws Exception {
        pool.close();
    }

    @Override
    public void invalidateConnection(PooledConnection pooledConnection) throws Exception {
        pool.invalidateObject(pooledConnection.getConnectionAttributes(), PooledConnectionImpl.castFrom(pooledConnection));
    }

}
