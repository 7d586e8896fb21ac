/*
 * Fronts a pool of MText server connections. The constructor builds a PoolConnectionFactory from
 * the config's refresh intervals and offline flag, then passes it and the config to one of two
 * implementations: the Commons-Pool one or the Guava-cache one, depending on
 * isUseLegacyPoolImplementation. Callers take a PooledConnection with checkout and return it with
 * checkin, or drop it with invalidateConnection; each call delegates to the chosen implementation
 * and adds logging. Failures are wrapped in ConnectionPoolException, except in
 * invalidateConnection, which only logs them. close shuts the implementation and, on request, the
 * factory too.
 */
package de.dorrevia.mtext.pool;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.pool.config.PoolConfig;
import de.dorrevia.mtext.pool.impl.ConnectionPoolImpl;
import de.dorrevia.mtext.pool.impl.MTextServerFactory;
import de.dorrevia.mtext.pool.impl.PoolConnectionFactory;
import de.dorrevia.mtext.pool.impl.commonspool.KeyedObjectPoolConnectionPoolImpl;
import de.dorrevia.mtext.pool.impl.guava.LoadingCacheConnectionPoolImpl;
import de.dorrevia.util.context.ContextException;

import java.text.MessageFormat;

public class ConnectionPool {
	/**
	 * Named "<package>.ConnectionPool" after the constructor argument, so pools built with
	 * different packages log under different names.
	 */
	private final Log logger;
	private final ConnectionPoolImpl pool;
	/**
	 * Kept besides the pool so close(true) can shut it down; the implementation receives this same
	 * instance.
	 */
	private final PoolConnectionFactory poolConnectionFactory;

	public ConnectionPool(PoolConfig config, String loggerPackage) throws ContextException {
		// A null low-level factory is handed through to PoolConnectionFactory unchanged.
		this(config, loggerPackage, null);
	}

	public ConnectionPool(PoolConfig config, String loggerPackage, MTextServerFactory lowLevelConnectionFactory) throws ContextException {
		// Each config getter may throw ContextException, which leaves the constructor before any
		// pool is built.
		this(new PoolConnectionFactory(
				config.getMinFolderRefreshInterval(),
				config.getMinMTextRefreshInterval(),
				config.isUseOfflineClient(),
				loggerPackage,
				lowLevelConnectionFactory), config, loggerPackage);
	}

	protected ConnectionPool(PoolConnectionFactory connectionFactory, PoolConfig config, String loggerPackage) throws ContextException {
		// A null or empty package falls back to this package, giving the logger name
		// "de.dorrevia.mtext.pool.ConnectionPool".
		if (loggerPackage == null || loggerPackage.length() == 0) {
			loggerPackage = "de.dorrevia.mtext.pool";
		}
		logger = LogFactory.getLog(MessageFormat.format("{0}.ConnectionPool", loggerPackage));

		this.poolConnectionFactory = connectionFactory;

		// This flag alone picks the implementation; both get the same factory and config, so the
		// rest of the class works the same with either.
		if (config.isUseLegacyPoolImplementation()) {
			// legacy Commons-Pool implementation
			pool = new KeyedObjectPoolConnectionPoolImpl(connectionFactory, config);
		} else {
			// Guava cache based pool implementation
			pool = new LoadingCacheConnectionPoolImpl(connectionFactory, config);
		}

		// Guarded so appendSettings reads the config only when INFO is enabled; a ContextException
		// from those reads still aborts construction.
		if (logger.isLevelEnabled(Level.INFO)) {
			// Comes from the jar manifest and is null when absent, in which case StringBuilder
			// appends the text "null".
			String version = ConnectionPool.class.getPackage().getImplementationVersion();
			StringBuilder message = new StringBuilder("Created new ConnectionPool (");
			message.append(version).append("): ");
			this.appendSettings(message, config);
			logger.log(Level.INFO, message.toString());
		}
	}

	/**
	 * Appends every PoolConfig setting as "name = value" pairs separated by commas, reading each
	 * through the config again, so ContextAccess validates its values a second time.
	 */
	private void appendSettings(StringBuilder message, PoolConfig config) throws ContextException {
		message.append("maxIdleTime = ").append(config.getMaxIdleTime())
				.append(", idleCheckInterval = ").append(config.getIdleCheckInterval())
				.append(", sizeOfCache = ").append(config.getSizeOfCache())
				.append(", maxWaitForConnectionTime = ").append(config.getMaxWaitForConnectionTime())
				.append(", minFolderRefreshInterval = ").append(config.getMinFolderRefreshInterval())
				.append(", minMTextRefreshInterval = ").append(config.getMinMTextRefreshInterval())
				.append(", useOfflineClient = ").append(config.isUseOfflineClient())
				.append(", validityCheckOnCheckOut = ").append(config.isValidityCheckOnCheckOut())
				.append(", validityCheckOnCheckIn = ").append(config.isValidityCheckOnCheckIn())
				.append(", useLegacyPoolImplementation = ").append(config.isUseLegacyPoolImplementation());
	}

	/**
	 * Logs before and after delegating, then maps failures; the catch order matters because
	 * IllegalStateException is a RuntimeException and must come first to get the "already closed"
	 * message.
	 */
	public PooledConnection checkout(MTextConnectionAttributes connectionAttributes)	throws ConnectionPoolException {

		try {
			if (logger.isDebugEnabled()) {
				StringBuilder message = new StringBuilder("Check-out connection for loginId '");
				String loginId = connectionAttributes.getLoginId();
				// Attributes built only from a LoginResult have a null login id, which is logged
				// as an empty string.
				message.append(loginId == null? "" : loginId).append('\'');
				logger.debug(message.toString());
			}

			PooledConnection result = pool.checkout(connectionAttributes);

			if (logger.isDebugEnabled()) {
				StringBuilder message = new StringBuilder("Checked out connection for loginId '");
				String loginId = connectionAttributes.getLoginId();
				message.append(loginId == null? "" : loginId).append("' (")
						.append(result.getConnectionId()).append(')');
				logger.debug(message.toString());
			}

			return result;
		} catch (IllegalStateException ex) {
			logger.error("Connection pool already closed", ex);

			throw new ConnectionPoolException("Connection pool already closed", ex);
		} catch (RuntimeException ex) {
			logger.error("Connection pool checkout failed", ex);

			throw new ConnectionPoolException(ex);
		} catch (Exception ex) {
			logger.warn("Connection pool checkout failed " + ex.getClass().getName() + ":" + ex.getMessage());

			throw new ConnectionPoolException(ex);
		}

	}

	public void checkin(PooledConnection pooledConnection) throws ConnectionPoolException {
		// A null connection is ignored, so checkin can be called in a finally block even when
		// checkout failed.
		if (pooledConnection != null) {
			try {
				if (logger.isDebugEnabled()) {
					StringBuilder message = new StringBuilder("Check-in connection for loginId '");
					String loginId = pooledConnection.getConnectionAttributes().getLoginId();
					message.append(loginId == null? "" : loginId).append("' (")
							.append(pooledConnection.getConnectionId()).append(')');
					logger.debug(message.toString());
				}

				this.pool.checkin(pooledConnection);
			} catch (Exception ex) {
				logger.error("checkin failed", ex);
				throw new ConnectionPoolException(ex);
			}
		}
	}

	/**
	 * If pool.close throws, the exception leaves before the factory is closed, so
	 * closeMTextFactoryToo has no effect in that case.
	 */
	public void close(boolean closeMTextFactoryToo) throws ConnectionPoolException {
		logger.log(Level.INFO, MessageFormat.format("ConnectionPool.close({0})", Boolean.valueOf(closeMTextFactoryToo)));

		try {
			pool.close();
		} catch (Exception ex) {
			logger.error("close failed", ex);
			throw new ConnectionPoolException(ex);
		}

		if (closeMTextFactoryToo) {
			this.poolConnectionFactory.close();
		}
	}

	/**
	 * Logs at INFO without a level guard; any exception from the implementation is logged at fatal
	 * level without stack trace and not rethrown, so for non-null input the method returns
	 * normally.
	 */
	public void invalidateConnection(PooledConnection pooledConnection) {
		if (pooledConnection != null) {
			String loginId = pooledConnection.getConnectionAttributes().getLoginId();
			try {
				StringBuilder message = new StringBuilder("Invalidate connection for loginId '");
				message.append(loginId == null? "" : loginId).append("' (")
						.append(pooledConnection.getConnectionId()).append(')');
				logger.log(Level.INFO, message.toString());
				this.pool.invalidateConnection(pooledConnection);
			} catch (Exception ex) {
				logger.fatal("Error invalidating connection for user '" + loginId + "'");
			}
		}
	}

}
