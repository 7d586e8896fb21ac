package de.dorrevia.jdbc.pool;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Pool of JDBC connections configured through properties. Available connections sit on a
 * ConnectionStack, while numberOfConnections counts both those and the ones checked out. State
 * changes happen under lockObject, which the stack shares. Once destroy() sets name to null, every
 * method that checks name throws IllegalStateException.
 */
public class JdbcConnectionPool
{

    /**
        The name of the prefix of driver specific properties
     */
    public static final String PROPERTIES_PREFIX = "de.dorrevia.jdbc.pool.";

    private static final String ALREADY_DESTROYED = "The connection pool has already been destroyed!";

    private static final Log LOGGER = LogFactory.getLog(JdbcConnectionPool.class);

    /**
        Counter for connection ids
    */
    private static int nextConnectionId = 0;

    /** The name of the pool */
    private String name;

    /** The url to the database */
    private String url;

    /** The log Writer */
    private PrintWriter logWriter;

    /** The database properties */
    private Properties databaseProperties;

    /** The minimum size */
    private int initialSize;

    /** The maximum size */
    private int maxSize;

    /** The maximum number of attempts to get a connection */
    private int maxGetConnectionAttempts;

    /** The wait time between two attemps to get a connection */
    private int getConnectionWaitTime;

    /** The validity check statement. If null, no validity check will be done */
    private String validityCheckStatement;

    /** The stack of available connections */
    private ConnectionStack connections;

    /** The number of waiters for a connection */
    private int waiters;

    /** The current number of connections */
    private int numberOfConnections;

    /** Flag indicating, that a validity check should be performed on check out */
    private boolean validityCheckOnCheckOut;

    /** Flag indicating, that a validity check should be performed on check in */
    private boolean validityCheckOnCheckIn;

    /** Number of connections to open if a single additional connection is needed */
    private int growBlockSize;

    /** The size of the prepared statement cache for each connection (0 if caching is disabled) */
    private int preparedStatementCacheSize;

    /** Idle time in ms after which the validity test for a connection should be performed */
    private long minimumIdleTimeBeforeTest;

    /** Flag indicating, that the stack trace of the get connection call should be saved */
    private boolean keepGetConnectionStackTrace;

    /** Lock object */
    private final Object lockObject = new Object();


    /**
        Constructor for the connection pool
        @param name the name of the pool
        @param url the connection url to the database
        @param driverClassName the driver class name for the database
        @param properties the database properties
        @param logWriter the log writer for log messages
     */
    public JdbcConnectionPool(String name, String url, String driverClassName, Properties properties,
                              PrintWriter logWriter)
            throws ClassNotFoundException, SQLException
    {
        init(name, url, driverClassName, properties, logWriter);
    }

    /**
        Constructor for the connection pool
        @param name the name of the pool
        @param url the connection url to the database
        @param driverClassName the driver class name for the database
        @param properties the database properties
        @param logStream the log stream for log messages
     */
    public JdbcConnectionPool(String name, String url, String driverClassName, Properties properties,
                              PrintStream logStream)
            throws ClassNotFoundException, SQLException
    {
        PrintWriter logWriter = null;
        // A PrintWriter over a stream does not flush automatically; output appears on flush, which
        // destroy(), setLogWriter() and the check thread's exit perform.
        if(logStream != null)
            logWriter = new PrintWriter(logStream);
        init(name, url, driverClassName, properties, logWriter);
    }

    /**
        Initialization method for the connection pool (used by both constructors)
        @param name the name of the pool
        @param url the connection url to the database
        @param driverClassName the driver class name for the database
        @param properties the database properties
        @param logWriter the log writer for log messages
     */
    private void init(String name, String url, String driverClassName, Properties properties,
                      PrintWriter logWriter)
            throws ClassNotFoundException, SQLException
    {
        // name doubles as the destroyed marker, so a null or blank name is rejected.
        if((name == null) || (name.trim().length() == 0))
            throw new IllegalArgumentException("Name is null or empty.");
        this.name = name;
        this.url = url;
        this.logWriter = logWriter;

        // Load the driver class
        Class.forName(driverClassName);

        // Set default values
        initialSize = 1;
        // Defaults, overridden by the prefixed properties read below.
        maxSize = 3;
        maxGetConnectionAttempts = 10;
        getConnectionWaitTime = 100;
        validityCheckStatement = null;
        waiters = 0;
        numberOfConnections = 0;
        validityCheckOnCheckOut = false;
        validityCheckOnCheckIn = false;
        growBlockSize = 1;
        preparedStatementCacheSize = 0;
        minimumIdleTimeBeforeTest = 0;
        keepGetConnectionStackTrace = false;
        int maxConnectionIdleTime = 0;
        int idleConnectionCheckInterval = 0;

        // Get database properties from the global properties
        databaseProperties = new Properties();
        // Keys without the prefix go to the driver unchanged. Prefixed keys configure the pool,
        // and unknown prefixed keys are ignored. Only keys set directly are enumerated, not
        // defaults of the Properties object. A non-numeric value makes parseInt throw
        // NumberFormatException.
        Enumeration enumeration = properties.keys();
        String validityCheckTable = "";
        while(enumeration.hasMoreElements())
        {
            String key = (String)enumeration.nextElement();
            String value = properties.getProperty(key);

            if(! key.startsWith(PROPERTIES_PREFIX))
                databaseProperties.put(key, value);
            else
            {
                String shortKey = key.substring(PROPERTIES_PREFIX.length());
                if(shortKey.equals("initialSize"))
                {
                    initialSize = Integer.parseInt(value);
                    if(initialSize <= 0)
                        throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX
                                                           + "initialSize' must be > 0. Current value: " + initialSize);
                }
                else if(shortKey.equals("maxSize"))
                    maxSize = Integer.parseInt(value);
                else if(shortKey.equals("maxGetConnectionAttempts"))
                {
                    maxGetConnectionAttempts = Integer.parseInt(value);
                    if(maxGetConnectionAttempts < 0)
                        throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX
                                                           + "maxGetConnectionAttempts' must be >= 0. Current value: " + maxGetConnectionAttempts);
                }
                else if(shortKey.equals("getConnectionWaitTime"))
                {
                    getConnectionWaitTime = Integer.parseInt(value);
                    if(getConnectionWaitTime <= 0)
                        throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX
                                                           + "getConnectionWaitTime' must be > 0. Current value: " + getConnectionWaitTime);
                }
                else if(shortKey.equals("validityCheckTable"))
                {
                    validityCheckTable = value;
                    // Setting a table enables validation, e.g. table T gives "select 1 from T".
                    // The table name itself is kept only for logging.
                    validityCheckStatement = "select 1 from " + value;
                }
                else if(shortKey.equals("validityCheckOnCheckOut"))
                    validityCheckOnCheckOut = (Boolean.valueOf(value).booleanValue());
                else if(shortKey.equals("validityCheckOnCheckIn"))
                    validityCheckOnCheckIn = (Boolean.valueOf(value).booleanValue());
                else if(shortKey.equals("growBlockSize"))
                {
                    growBlockSize = Integer.parseInt(value);
                    if(growBlockSize <= 0)
                        throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX
                                                           + "growBlockSize' must be > 0. Current value: " + growBlockSize);
                }
                else if(shortKey.equals("preparedStatementCacheSize"))
                {
                    preparedStatementCacheSize = Integer.parseInt(value);
                    if(preparedStatementCacheSize < 0)
                        throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX
                                                           + "preparedStatementCacheSize' must be >= 0. Current value: "
                                                           + preparedStatementCacheSize);
                }
                else if(shortKey.equals("maxConnectionIdleTime"))
                {
                    // In seconds, like idleConnectionCheckInterval; ConnectionStack converts both
                    // to ms.
                    maxConnectionIdleTime = Integer.parseInt(value);
                    if(maxConnectionIdleTime < 0)
                        throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX
                                                           + "maxConnectionIdleTime' must be >= 0. Current value: "
                                                           + maxConnectionIdleTime);
                }
                else if(shortKey.equals("idleConnectionCheckInterval"))
                {
                    idleConnectionCheckInterval = Integer.parseInt(value);
                    if(idleConnectionCheckInterval < 0)
                        throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX
                                                           + "idleConnectionCheckInterval' must be >= 0. Current value: "
                                                           + idleConnectionCheckInterval);
                }
                else if(shortKey.equals("minimumIdleTimeBeforeTest"))
                {
                    // Unlike the two idle settings, this one is in ms and is compared directly
                    // with idle times in validate().
                    minimumIdleTimeBeforeTest = Long.parseLong(value);
                    if(minimumIdleTimeBeforeTest < 0)
                        throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX
                                                           + "minimumIdleTimeBeforeTest' must be >= 0. Current value: "
                                                           + minimumIdleTimeBeforeTest);
                }
                else if(shortKey.equals("keepGetConnectionStackTrace"))
                    keepGetConnectionStackTrace = (Boolean.valueOf(value).booleanValue());
            }
        }

        // Checked after all properties are read, so key order does not matter. Since initialSize
        // is at least 1, this also keeps maxSize at least 1.
        if(maxSize < initialSize)
            throw new IllegalArgumentException("Attribute '" + PROPERTIES_PREFIX + "maxSize' must be >= Attribute '"
                                               + PROPERTIES_PREFIX + "initialSize'. Current values: "
                                               + maxSize + " and " + initialSize);

        // Log attributes
        boolean createCheckThread = ((maxConnectionIdleTime > 0) && (idleConnectionCheckInterval > 0));
        // Logs the idle settings in seconds as configured. Both must be > 0 for a check thread;
        // with either at 0, idle connections are never discarded.
        printProperties(validityCheckTable, createCheckThread, maxConnectionIdleTime, idleConnectionCheckInterval);

        // Create connection stack
        if(createCheckThread)
            connections = new ConnectionStack(this, maxConnectionIdleTime, idleConnectionCheckInterval);
        else
            connections = new ConnectionStack(this);

        if(LOGGER.isInfoEnabled())
            LOGGER.info("Created pool: '" + name + "'");

        // Establish initial connections and register the pool at the driver
        synchronized(lockObject)
        {
            // Runs under the lock so no checkout can start before the initial connections are on
            // the stack. The pool is registered only after all of them are opened; a failing
            // getConnection aborts init before registration and closes those already opened.
            try
            {
                establishInitialConnections();
                JdbcConnectionPoolDriver.registerPool(this);
            }
            catch(SQLException e)
            {
                while(! connections.empty())
                    discardConnection(connections.pop(), true);
                connections.destroy();
                throw e;
            }
        }
    }

    /**
        Establishes the initial connections
     */
    private void establishInitialConnections() throws SQLException
    {
        for(int i = 0; i < initialSize; i++)
        {
            // Any SQLException here propagates out of the constructor.
            Connection con = DriverManager.getConnection(url, databaseProperties);
            JdbcConnectionPoolConnection poolConnection = new JdbcConnectionPoolConnection(this,
                    getNextConnectionId(),
                    con,
                    preparedStatementCacheSize);
            // As in checkout(), closing the fresh wrapper is what puts it on the stack as
            // available.
            poolConnection.close();

            numberOfConnections++;
            if(logWriter != null)
                logWriter.println("Initial connection number " + numberOfConnections + " to '" + url + "' created.");
            if(LOGGER.isInfoEnabled())
            {
                StringBuffer message = new StringBuffer();
                message.append("Created initial connection for pool '");
                message.append(name).append("': ");
                message.append(poolConnection);
                LOGGER.info(message.toString());
            }
        }
    }

    /**
        Internal method to print all properties
        @param validityCheckTable the name of the validation check table
        @param createCheckThread if true, a check thread will be started
        @param maxConnectionIdleTime max idle time
        @param idleConnectionCheckInterval the interval time for idle checks
     */
    private void printProperties(String validityCheckTable, boolean createCheckThread, int maxConnectionIdleTime,
                                 int idleConnectionCheckInterval)
    {
        if(logWriter != null)
        {
            logWriter.println(PROPERTIES_PREFIX + "initialSize = " + initialSize);
            logWriter.println(PROPERTIES_PREFIX + "maxSize = " + maxSize);
            logWriter.println(PROPERTIES_PREFIX + "maxGetConnectionAttempts = " + maxGetConnectionAttempts);
            logWriter.println(PROPERTIES_PREFIX + "getConnectionWaitTime = " + getConnectionWaitTime);
            logWriter.println(PROPERTIES_PREFIX + "validityCheckTable = '" + validityCheckTable + "'");
            logWriter.println(PROPERTIES_PREFIX + "validityCheckOnCheckOut = " + validityCheckOnCheckOut);
            logWriter.println(PROPERTIES_PREFIX + "validityCheckOnCheckIn = " + validityCheckOnCheckIn);
            logWriter.println(PROPERTIES_PREFIX + "growBlockSize = " + growBlockSize);
            logWriter.println(PROPERTIES_PREFIX + "preparedStatementCacheSize = " + preparedStatementCacheSize);
            logWriter.println(PROPERTIES_PREFIX + "maxConnectionIdleTime = " + maxConnectionIdleTime);
            logWriter.println(PROPERTIES_PREFIX + "idleConnectionCheckInterval = " + idleConnectionCheckInterval);
            logWriter.println(PROPERTIES_PREFIX + "minimumIdleTimeBeforeTest = " + minimumIdleTimeBeforeTest);
            if(createCheckThread)
                logWriter.println(" --> Low priority check thread will be created");
            else
                logWriter.println(" --> Low priority check thread will not be created");
            logWriter.println();
        }
    }

    /**
        Destroys the connection pool.<br>
        This will close all connections in the stack
     */
    public void destroy()
    {
        // destroy() may run only once; a second call throws.
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);

        if(LOGGER.isInfoEnabled())
            LOGGER.info("Destroying pool: '" + name + "'");

        synchronized(lockObject)
        {
            // Unregister pool
            JdbcConnectionPoolDriver.unRegisterPool(this);

            // Discard all connections in the stack
            while(! connections.empty())
            {
                // Only connections currently on the stack are discarded here.
                JdbcConnectionPoolConnection connection = connections.pop();
                discardConnection(connection, false);
            }
        }

        // Destroy connection stack and check thread
        connections.destroy();

        // Reset variables
        name = null;
        url = null;
        if(logWriter != null)
        {
            logWriter.flush();
            logWriter = null;
        }
        databaseProperties = null;
        initialSize = 0;
        maxSize = 0;
        validityCheckStatement = null;
        connections = null;
        waiters = 0;
        numberOfConnections = 0;
    }

    /**
        Gets the name of the pool
        @return the name
        @throws IllegalStateException, if the pool has already been destroyed
     */
    public String getName()
    {
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);
        return name;
    }

    /**
        Puts a connection back into the pool
        @param connection the connection to be put back
        @param idleTimeBeforeClose the idle time before the connection has been closed
     */
    void checkin(JdbcConnectionPoolConnection connection, long idleTimeBeforeClose)
    {
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);

        synchronized(lockObject)
        {
            // A connection already invalid is discarded without running the check statement.
            boolean isConnectionValid = connection.isValid();
            if(isConnectionValid && validityCheckOnCheckIn)
                isConnectionValid = validate(connection, idleTimeBeforeClose);

            if(! isConnectionValid)
            {
                if(logWriter != null)
                    logWriter.println("Discarding invalid connection!");
                LOGGER.warn("Discarding invalid connection: " + connection);
                discardConnection(connection, false);
            }
            else
            {
                // The stack receives a new wrapper built from the returned one, not the returned
                // object itself.
                connections.push(new JdbcConnectionPoolConnection(connection));
                if(logWriter != null)
                    logWriter.println("Check in connection. Available after check in: " + connections.size());
                if(LOGGER.isDebugEnabled())
                {
                    StringBuffer message = new StringBuffer();
                    message.append("Check in connection to pool: '");
                    message.append(name).append("': ").append(connection);
                    LOGGER.debug(message.toString());
                }
                // Wakes threads blocked in checkout(); they test the stack again once they regain
                // the lock. Without waiters no notification is sent.
                if(waiters > 0)
                    lockObject.notifyAll();
            }
        }
    }

    /**
        Discards the given connection
        @param con the connection to discard
        @param ignoreCloseExceptions if true, exceptions while closing the connection are ignored
     */
    void discardConnection(JdbcConnectionPoolConnection con, boolean ignoreCloseExceptions)
    {
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);

        if(LOGGER.isInfoEnabled())
        {
            StringBuffer message = new StringBuffer();
            message.append("Discarding connection in pool: '");
            message.append(name).append("': ").append(con);
            LOGGER.info(message.toString());
        }

        // Logging happens outside the lock; the count drops under it, so it stays consistent with
        // the stack.
        synchronized(lockObject)
        {
            con.discardConnection(ignoreCloseExceptions);
            numberOfConnections--;
        }
    }

    /**
        Gets a connection from the pool
        @return JdbcConnectionPoolConnection the first available connection
        @throws SQLException, if a database access error occurs
     */
    JdbcConnectionPoolConnection checkout() throws SQLException
    {
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);

        synchronized(lockObject)
        {
            // First try to get an non used connection from pool
            while(! connections.empty())
            {
                JdbcConnectionPoolConnection pooledConnection = connections.pop();

                // And do a validity check if enabled
                long idleTimeInPool = System.currentTimeMillis() - pooledConnection.getLastTimeUsed();
                // The idle time is measured from getLastTimeUsed(); with minimumIdleTimeBeforeTest
                // 5000 and 1200 ms idle, validate() passes without running the statement. A failed
                // check discards the connection, and the loop tries the next one.
                if(validityCheckOnCheckOut
                        && (! validate(pooledConnection, idleTimeInPool)))
                {
                    if(logWriter != null)
                        logWriter.println("Discarding invalid connection!");
                    LOGGER.warn("Discarding invalid connection: " + pooledConnection);
                    discardConnection(pooledConnection, false);
                }
                else
                {
                    if(logWriter != null)
                        logWriter.println("Getting an available connection from the stack");

                    if(LOGGER.isDebugEnabled())
                    {
                        StringBuffer message = new StringBuffer();
                        message.append("Check out connection from pool: '");
                        message.append(name).append("': ").append(pooledConnection);
                        LOGGER.debug(message.toString());
                    }

                    // Reopens before handing out; the flag decides whether the caller's stack
                    // trace is kept.
                    pooledConnection.reopenConnection(keepGetConnectionStackTrace);
                    return pooledConnection;
                }
            }

            // Second: create new connections
            if(numberOfConnections < maxSize)
            {
                // If there aren't any connections in the pool, we will create some based
                // on the grow block size
                int n = Math.min(maxSize - numberOfConnections, growBlockSize);
                // n is at least 1 here, since numberOfConnections < maxSize and growBlockSize > 0.
                // E.g. maxSize 10, 8 connections and growBlockSize 5 give n = 2, so the pool never
                // exceeds maxSize. The pop after the loop expects the closed wrappers on the
                // stack; if validation discarded them all, a SQL error is thrown instead.
                JdbcConnectionPoolConnection con;
                for(int i = 0; i < n; i++)
                {
                    // The count rises for each opened connection, so if a later getConnection
                    // throws, the connections opened so far stay counted.
                    Connection newCon = DriverManager.getConnection(url, databaseProperties);
                    numberOfConnections++;
                    if(logWriter != null)
                        logWriter.println("Connection number " + numberOfConnections + " to '" + url + "' created.");

                    // Create wrapper connection, close it and push it on the stack
                    JdbcConnectionPoolConnection poolConnection =
                            new JdbcConnectionPoolConnection(this, getNextConnectionId(), newCon, preparedStatementCacheSize);
                    poolConnection.close();

                    if(LOGGER.isInfoEnabled())
                    {
                        StringBuffer message = new StringBuffer();
                        message.append("Created new connection for pool '");
                        message.append(name).append("': ").append(poolConnection);
                        LOGGER.info(message.toString());
                    }
                }

                // Then pop one connection and return it
                if(connections.empty())
                    throw new JdbcConnectionPoolSQLException("No valid connection could be created for pool '" + name + "'.");
                con = connections.pop();
                if(LOGGER.isDebugEnabled())
                {
                    StringBuffer message = new StringBuffer();
                    message.append("Check out connection from pool: '");
                    message.append(name).append("': ").append(con);
                    LOGGER.debug(message.toString());
                }

                con.reopenConnection(keepGetConnectionStackTrace);
                return con;
            }

            // Third: all connections are in use: wait for connections to be put back to pool
            if(logWriter != null)
                logWriter.println("Waiting for a connection");

            // Add this instance to the list of waiters
            waiters++;

            // Waits up to maxGetConnectionAttempts times getConnectionWaitTime ms, e.g. 10 x 100
            // ms is about one second; with 0 attempts it fails at once. wait() releases the lock
            // so checkin() can push a connection and notify.
            for(int i = 0; i < maxGetConnectionAttempts; i++)
            {
                try
                {
                    // An interrupt ends the wait; checkout fails and the interrupt status is kept.
                    lockObject.wait(getConnectionWaitTime);
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    waiters--;
                    throw new JdbcConnectionPoolSQLException("Interrupted while waiting for a connection in pool '" + name + "'.");
                }

                // A wake-up may find the stack already emptied by another thread; the loop then
                // creates a connection if below maxSize, else waits again until the attempts run
                // out. Each exit from waiting decrements
                // waiters exactly once, so checkin() notifies only while someone waits.
                if(! connections.empty())
                {
                    // Get one connection of the pool
                    waiters--;
                    JdbcConnectionPoolConnection con = connections.pop();
                    if(LOGGER.isDebugEnabled())
                    {
                        StringBuffer message = new StringBuffer();
                        message.append("Check out connection from pool: '");
                        message.append(name).append("' (after wait): ").append(con);
                        LOGGER.debug(message.toString());
                    }

                    con.reopenConnection(keepGetConnectionStackTrace);
                    return con;
                }

                if(numberOfConnections < maxSize)
                {
                    waiters--;
                    return checkout();
                }
            }

            // No longer waiting
            waiters--;

            // Fourth: if there isn't any connection going back into the pool --> We're full
            if(logWriter != null)
                logWriter.println("There is no connection available!");

            // Reached only after every attempt failed; the same message is logged and thrown.
            StringBuffer message = new StringBuffer();
            message.append("The maximum number of connections in pool '");
            message.append(name).append("' has been reached (");
            message.append(maxSize).append(") and all connections are in use.");
            LOGGER.error(message.toString());
            throw new JdbcConnectionPoolSQLException(message.toString());
        }
    }

    /**
        Gets the number of created connections from the pool.
        @return number of created connections
     */
    public int getNumberOfConnections()
    {
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);

        synchronized(lockObject)
        {
            return numberOfConnections;
        }
    }

    /**
        Get the number of connections in the pool which are currently used from outside
        @return number of used connections
     */
    public int getNumberOfUsedConnections()
    {
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);

        synchronized(lockObject)
        {
            // E.g. 5 connections created with 2 on the stack gives 3 in use.
            return (numberOfConnections - connections.size());
        }
    }

    /**
        Gets the log writer
        @return PrintWriter the log writer
        @throws IllegalStateException, if the pool was already destroyed
     */
    PrintWriter getLogWriter()
    {
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);
        return logWriter;
    }

    /**
        Sets the log writer
        @param logWriter the log writer to set
     */
    void setLogWriter(PrintWriter logWriter)
    {
        if(name == null)
            throw new IllegalStateException(ALREADY_DESTROYED);
        // The old writer is flushed so its buffered output is written before it is replaced.
        if(this.logWriter != null)
            this.logWriter.flush();
        this.logWriter = logWriter;
    }

    /**
        Gets the lock object
        @return the lock object
     */
    Object getLockObject()
    {
        // Unlike the other accessors, this does not check for destruction and works after
        // destroy().
        return lockObject;
    }

    /**
        Validates a connection
        @param pooledConnection the connection to check
        @param idleTime the idle time the connection was unused
        @return true, if the connection is valid
     */
    private boolean validate(JdbcConnectionPoolConnection pooledConnection, long idleTime)
    {
        // Without a table configured, every connection counts as valid.
        if(validityCheckStatement == null)
            return true;

        if(idleTime < minimumIdleTimeBeforeTest)
        {
            if(logWriter != null)
                logWriter.println("Skipping check of connection because idle time is only " + idleTime + " ms.");
            return true;
        }

        if(logWriter != null)
            logWriter.println("Checking connection with statement: '" + validityCheckStatement + "' (Idle time: "
                              + idleTime + " ms).");
        return pooledConnection.validate(validityCheckStatement);
    }

    /**
        Gets the next connection id.<br>
        This metod is static and will be synchronized to allow concurrent calls
        @return the next number
     */
    private static synchronized int getNextConnectionId()
    {
        // Synchronized on the class, so ids are unique across all pools in the JVM, not per pool;
        // the first id is 1.
        nextConnectionId++;
        return nextConnectionId;
    }

}
