/*
 * Creates, checks, refreshes and closes M/TEXT connections on behalf of a pool. The constructor
 * fixes the logger, converts the refresh intervals from seconds to milliseconds and picks the
 * server factory. makeObject connects through that factory and wraps the server in a
 * PooledConnectionImpl. activateObject refreshes folders and server before reuse, validateObject
 * reports whether the server is still open, and destroyObject closes it, while close shuts down
 * the server factory itself.
 */
package de.dorrevia.mtext.pool.impl;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.pool.MTextConnectionAttributes;

import java.text.MessageFormat;

public class PoolConnectionFactory {

    private final Log logger;
    private final long minFolderRefreshInterval;
    private final long minMTextRefreshInterval;

    private final MTextServerFactory mTextServerFactory;

    public PoolConnectionFactory(int minFolderRefreshInterval, int minMTextRefreshInterval, boolean useOfflineClient, String loggerPackage) {
        this(minFolderRefreshInterval, minMTextRefreshInterval, useOfflineClient, loggerPackage, null);
    }

    public PoolConnectionFactory(int minFolderRefreshInterval, int minMTextRefreshInterval, boolean useOfflineClient, String loggerPackage, MTextServerFactory factory) {
        String lp = loggerPackage;
        // A null or empty package falls back to the default, giving the logger
        // 'de.dorrevia.mtext.pool.PoolConnectionFactory'.
        if (lp == null || lp.length() == 0) {
            lp = "de.dorrevia.mtext.pool";
        }
        this.logger = LogFactory.getLog(MessageFormat.format("{0}.PoolConnectionFactory", lp));
        // Seconds become milliseconds, e.g. 30 gives 30000; only the folder interval keeps -1
        // unchanged, while the M/TEXT interval is multiplied in every case.
        this.minFolderRefreshInterval = minFolderRefreshInterval == -1 ? -1 : minFolderRefreshInterval * 1000L;
        this.minMTextRefreshInterval = minMTextRefreshInterval * 1000L;

        try {
            // An explicit factory wins over the offline flag; otherwise a true flag loads the
            // offline factory by name at run time, and false uses the default factory.
            if (factory != null) {
                this.mTextServerFactory = factory;
            } else {
                this.mTextServerFactory = useOfflineClient ? (MTextServerFactory) Class.forName("de.dorrevia.mtext.pool.impl.OfflineMTextServerFactory").newInstance() : new DefaultMTextServerFactory();
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            // A missing or non-instantiable offline factory class becomes an unchecked exception,
            // so construction fails outright.
            throw new IllegalStateException("ConnectionPoolOfflineClient not available", e);
        }
    }

	/* ==========================================================================
	 *
	 * Public methods
	 *
	 * ========================================================================== */

    /**
     * Make an object for the pool. This uses the {@link MTextServerFactory} to
     * connect to M/TEXT
     */
    public PooledConnectionImpl makeObject(MTextConnectionAttributes connectionAttributes) throws Exception {

        if (logger.isDebugEnabled()) {
            StringBuilder message = new StringBuilder("Creating connection for loginId '");
            message.append(connectionAttributes.getLoginId()).append('\'');
            logger.debug(message.toString());
        }

        // Any exception from connect other than a failed login propagates without being logged
        // here.
        try {
            MTextServer mTextServer = mTextServerFactory.connect(connectionAttributes);

            // The wrapper builds its own attributes from login id, password and default login, and
            // gets a fresh connection id.
            PooledConnectionImpl result = new PooledConnectionImpl(mTextServer, connectionAttributes.getLoginId(), connectionAttributes.getPassword(),
                    connectionAttributes.getDefaultLogin());

            StringBuilder message = new StringBuilder("Created connection for loginId '");
            message.append(connectionAttributes.getLoginId()).append("' (").append(result.getConnectionId()).append(')');
            logger.log(Level.INFO, message.toString());

            return result;
        } catch (LoginFailedException ex) {
            logger.warn("Login for '" + connectionAttributes.getLoginId() + "' failed", ex);
            throw ex;
        }
    }

    public void destroyObject(PooledConnectionImpl connection) {

        StringBuilder message = new StringBuilder("Closing connection for loginId '");
        message.append(connection.getConnectionAttributes().getLoginId()).append("' (").append(connection.getConnectionId()).append(')');
        logger.log(Level.INFO, message.toString());

        connection.getMTextServer().close();
    }

    public boolean validateObject(PooledConnectionImpl connection) {
        // A closed server is the only case that fails; false makes the pool treat the connection
        // as invalid.
        boolean isClosed = connection.getMTextServer().isClosed();

        if (isClosed) {
            logger.warn("validateObject: M/TEXT connection already closed!");
        }

        return !isClosed;
    }

    public void activateObject(PooledConnectionImpl pooledConnection) {

        // Root folder, postbox and group postbox get the folder interval, and the server itself
        // the M/TEXT interval, both in milliseconds.
        pooledConnection.getMTextServer().getRootFolder().refresh(this.minFolderRefreshInterval);
        pooledConnection.getMTextServer().getPostbox().refresh(this.minFolderRefreshInterval);
        pooledConnection.getMTextServer().getGroupPostbox().refresh(this.minFolderRefreshInterval);
        pooledConnection.getMTextServer().refresh(this.minMTextRefreshInterval);

    }

    public void close() {
        this.mTextServerFactory.close();
    }

}
