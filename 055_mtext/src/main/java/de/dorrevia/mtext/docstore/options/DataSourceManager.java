/*
 * Builds DataSource instances from DatabaseOptions and tears down pooled ones. A configured
 * container data source name is resolved through DataSourceProvider; otherwise a data source is
 * built from the JDBC settings, either pooled or simple. Pools created here are recorded in a
 * static map keyed by their data source, so teminateDataSource can later find and destroy them.
 * Container and simple data sources are not recorded, so terminating them does nothing.
 */
package de.dorrevia.mtext.docstore.options;

import de.dorrevia.jdbc.pool.JdbcConnectionPool;
import de.dorrevia.jdbc.pool.JdbcConnectionPoolDataSource;
import de.dorrevia.mtext.datasourceprovider.DataSourceProvider;
import de.dorrevia.mtext.util.SimpleDataSource;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceManager
{
    public static final String JDBC_POOL_NAME = "MTextServerDatabasePool";
    public static final String MUSER_JDBC_POOL_NAME = "MUserDatabasePool";

    /**
     * Connection pools by data source.
     */
    private final static HashMap<DataSource, JdbcConnectionPool> CONNECTION_POOLS =
            new HashMap<DataSource, JdbcConnectionPool>();

    @SuppressFBWarnings("SECLDAPI")
    public static DataSource createDataSource(DatabaseOptions dbOptions,
            JdbcConnectionPoolOptions jdbcConnectionPoolOptions, String connectionPoolName)
            throws SQLException, ClassNotFoundException, NamingException
    {
        DataSource result = null;
        String containerDSName = dbOptions.getContainerDSName();
        // An empty name selects the built-in connection setup; any other value is looked up as a
        // container-managed data source.
        if (containerDSName.equals(""))
        {
            result = createMTextDatasource(dbOptions, jdbcConnectionPoolOptions, connectionPoolName);
        }
        else
        {
            result = DataSourceProvider.instance().provideDataSource(containerDSName);
        }

        return result;
    }

    public static void teminateDataSource(DataSource datasource)
    {
        // Only data sources created with pooling have entries; for any other the lookup returns
        // null and nothing happens.
        JdbcConnectionPool pool = CONNECTION_POOLS.get(datasource);
        if (pool != null)
        {
            // Removing the entry first means a second call with the same data source finds
            // nothing, so a pool is destroyed at most once through this method.
            CONNECTION_POOLS.remove(datasource);
            pool.destroy();
        }
    }

    private static DataSource createMTextDatasource(DatabaseOptions dbOptions,
            JdbcConnectionPoolOptions jdbcConnectionPoolOptions, String connectionPoolName)
            throws ClassNotFoundException, SQLException
    {
        // Read JDBC settings for database connection.
        String dbDriver = dbOptions.getDatabaseDriver();
        String dbServer = dbOptions.getDatabaseServer();
        String dbUser = dbOptions.getDatabaseUser();
        String dbPassword = dbOptions.getDatabasePassword();
        boolean dbUsePool = dbOptions.isUseDBConnPool();

        // Initialize Connection Properties, including user id and password.
        Properties dbProps = new Properties();
        // Credentials go into the same Properties object that the pool settings are merged into
        // below.
        dbProps.setProperty("user", dbUser);
        dbProps.setProperty("password", dbPassword);

        DataSource dataSource;
        // Initialize database driver.
        if (dbUsePool)
        {
            // using the de.dorrevia.jdbc.pool.JdbcConnectionPool
            Debug.message("DBPOOL: Creating DatabaseConnectionPool...",0);
            jdbcConnectionPoolOptions.putProperties(dbProps);
            JdbcConnectionPool dbPool = null;
            dbPool = new JdbcConnectionPool(connectionPoolName,dbServer,dbDriver,dbProps,(PrintWriter)null);
            dataSource = new JdbcConnectionPoolDataSource(dbPool);
            // Recorded so teminateDataSource can later find and destroy this pool.
            CONNECTION_POOLS.put(dataSource, dbPool);

            Debug.message("DBPOOL: Database pool initialized.",0);
        }
        else
        {
            // Without pooling nothing is recorded in CONNECTION_POOLS.
            dataSource = new SimpleDataSource(dbDriver, dbServer, dbProps);
        }

        return dataSource;
    }
}
