/*
 * Contract for a pool that hands out connections for given connection attributes, takes them back
 * or invalidates them, and shuts down.
 */
package de.dorrevia.mtext.pool.impl;

import de.dorrevia.mtext.pool.MTextConnectionAttributes;
import de.dorrevia.mtext.pool.PooledConnection;

public interface ConnectionPoolImpl {

    PooledConnectionImpl checkout(MTextConnectionAttributes connectionAttributes) throws Exception;

    void checkin(PooledConnection pooledConnection) throws Exception;

    void close() throws Exception;

    void invalidateConnection(PooledConnection pooledConnection) throws Exception;
}
