package de.dorrevia.mtext.pool;

import de.dorrevia.mtext.api.server.MTextServer;

/**
 * Interface for a connection that resides in the connection pool.
 * 
 * The connection can be checked out from the connection pool using:<br/>
 * <code>PooledConnection pc = connectionPool.checkout(connectionAttributes)</code><br/>
 * The reference to the MTextServer object can be obtained by calling <code>pc.getMTextServer()</code>.<br/>
 * It is important to return the connection (PooledConnection object) to the connection pool.<br/>
 * Please do this as soon as possible, an appropriate place would be in a finally block after using the connection:<br/>
 * <code>connectionPool.checkin(pc)</code>.
 */
public interface PooledConnection {
	/**
	 * Returns the connectionAttributes of the PooledConnection.
	 * 
	 * @return connectionAttributes
	 */
	MTextConnectionAttributes getConnectionAttributes();

	/**
	 * Returns the MTextServer.<br/>
	 * If you don't need this MTextServer any more call {@link ConnectionPool#checkin} to return the connection.
	 * 
	 * @return MTextServer instance
	 */
	MTextServer getMTextServer();

	/**
	 * Returns the internal connection id.
	 * 
	 * @return connection id
	 */
	long getConnectionId();
}
