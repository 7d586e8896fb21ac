package de.dorrevia.mtext.pool.config;

import de.dorrevia.util.context.ContextException;

/**
 * Settings source for ConnectionPool. Implementations differ in validation: ContextAccess rejects
 * out-of-range values, while DefaultPoolConfig returns whatever was set. ConnectionPool always
 * reads the refresh intervals, the offline-client flag and the legacy flag while constructing. It
 * reads the other settings there only when INFO logging is enabled, so a failing getter can abort
 * pool creation.
 */
public interface PoolConfig {
	/**
	 * Returns the size of the connection pool.
	 *
	 * @return Size of the connection pool.
	 * @throws ContextException
	 */
	public int getSizeOfCache() throws ContextException;

	/**
	 * Returns the maximum idle time of a connection.
	 *
	 * @return Maximum idle time of a connection.
	 * @throws ContextException
	 */
	public int getMaxIdleTime() throws ContextException;

	/**
	 * Returns the check interval for closing idle connections.
	 *
	 * @return Check interval for closing idle connections.
	 * @throws ContextException
	 */
	public int getIdleCheckInterval() throws ContextException;

	/**
	 * Returns the maximum time to wait for a connection.
	 * Use '-1' to configure an endless waiting time.
	 *
	 * @return Maximum time to wait for a connection.
	 * @throws ContextException
	 */
	public int getMaxWaitForConnectionTime() throws ContextException;

	/**
	 * Returns the minimum time until a folder is refreshed from the server.
	 *
	 * @return Minimum time until a folder is refreshed from the server.
	 * @throws ContextException
	 */
	public int getMinFolderRefreshInterval() throws ContextException;

	/**
	 * Returns the minimum time until a MText resource is refreshed from the server.
	 *
	 * @return Minimum time until a MText resource is refreshed from the server.
	 * @throws ContextException
	 */
	public int getMinMTextRefreshInterval() throws ContextException;

	/**
	 * Returns true if an offline client is used.
	 *
	 * @return True if an offline client is used.
	 * @throws ContextException
	 */
	public boolean isUseOfflineClient() throws ContextException;

	/**
	 * Returns true if a check of a connection validity should be done during check in.
	 *
	 * @return True if a check of a connection validity should be done during check in.
	 * @throws ContextException
	 */
	public boolean isValidityCheckOnCheckIn() throws ContextException;

	/**
	 * Returns true if a check of a connection validity should be done during check out.
	 *
	 * @return True if a check of a connection validity should be done during check out.
	 * @throws ContextException
	 */
	public boolean isValidityCheckOnCheckOut() throws ContextException;

	/**
	 * Returns true if the legacy pool implementation should be used.
	 *
	 * @return True if the legacy pool implementation should be used.
	 * @throws ContextException
	 */
	public boolean isUseLegacyPoolImplementation() throws ContextException;
}
