package de.dorrevia.mtext.editor.ui;

import de.dorrevia.jdbc.pool.JdbcConnectionPool;
import de.dorrevia.jdbc.pool.JdbcConnectionPoolDataSource;
import de.dorrevia.mtext.util.debug.Debug;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Maintains connection pools for dialog data source.
 *
 */
class ModelDialogDataSource
{
    /**
     * Maps JDBC URLs onto JDBCConnectionPool instances.
     */
    private static final HashMap CONNECTION_POOL = new HashMap();

    /**
     * Lookup only. Returns null until the three-argument variant has created a pool for this URL.
     */
    private synchronized static JdbcConnectionPool getConnectionPool(String database)
    {
        // One pool per JDBC URL, shared by all callers and kept for the life of the process. Both
        // accessors are synchronized to guard the HashMap.
        return (JdbcConnectionPool) CONNECTION_POOL.get(database);
    }

    /**
     * Returns JDBCConnectionPool.
     * @param database name of database (JDBC URL)
     * @param driver JDBC driver class name.
     * @param properties connection properties.
     * @return JDBCConnectionPool instance.
     */
    private static synchronized JdbcConnectionPool getConnectionPool(String database, String driver, Properties properties)
    {
        // The first caller's driver and properties win. Later calls with the same URL receive the
        // existing pool whatever they pass.
        JdbcConnectionPool result = (JdbcConnectionPool) CONNECTION_POOL.get(database);
        if (result == null)
        {
            try
            {
                result = new JdbcConnectionPool(database, database, driver, properties, (java.io.PrintWriter) null);
            }
            catch (ClassNotFoundException e)
            {
                // Failures are logged and null is returned. Nothing is cached, so the next call
                // tries to connect again.
                Debug.message("Could not connect to " + database + " (" + e.toString() + ")", 2);
                return null;
            }
            catch (SQLException e)
            {
                Debug.message("Could not connect to " + database + " (" + e.toString() + ")", 2);
                return null;
            }
            CONNECTION_POOL.put(database, result);
        }
        return result;
    }

    /**
     * Returns DataSource for specified database.
     * @param database database name.
     * @return data source or <code>null</code> on error.
     */
    static DataSource getDataSource(String database)
    {
        JdbcConnectionPool pool = getConnectionPool(database);
        if (pool != null)
        {
            // A new wrapper over the shared pool is returned on every call.
            return new JdbcConnectionPoolDataSource(pool);
        }
        else
        {
            return null;
        }
    }

    /**
     * Get data source for specified database.
     * @param database database name.
     * @param driver driver class name.
     * @param connect connect options.
     * @return data data source or <code>null</code> on error.
     */
    static DataSource getDataSource(String database, String driver, Properties connect)
    {
        JdbcConnectionPool pool = getConnectionPool(database, driver, connect);
        if (pool != null)
        {
            return new JdbcConnectionPoolDataSource(pool);
        }
        else
        {
            return null;
        }
    }
}
