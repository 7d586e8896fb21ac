package de.dorrevia.jdbc.pool;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import java.io.PrintWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * This class implements a JDBC connection keeping state.
 * The connection can be valid or invalid and closed or open (not closed).
 * Validity check already performed things are memorized to reduce effort when the connection is returned to the
 * client repeatedly.
 *
 */
public final class JdbcConnectionPoolConnection implements Connection {

    /** The static log instance. */
    private static final Log LOGGER = LogFactory.getLog(JdbcConnectionPoolConnection.class);

    /** The next value of the counter. */
    private static long nextCounter = 0L;

    /** The identifier of the connection. */
    private final int id;

    /** A counter value used to distinguish different instances of this connection with the same id. */
    private final long counter;

    /** The date and time where the connection was last used. */
    private long lastTimeUsed;

    /** A flag indicating if the connection is valid. */
    private boolean isValid;

    /** The real underlying connection. */
    private Connection connection;

    /** A flag indicating if setAutoCommit was called and the auto-commit state might have changed. */
    private boolean setAutoCommit;

    /** A flag indicating if setReadOnly was called and the read-only state might have changed. */
    private boolean setReadOnly;

    /** A flag indicating if setCatalog was called and the catalog might have changed. */
    private boolean setCatalog;

    /** A flag indicating if setTransactionIsolation was called and the transaction isolation might have changed. */
    private boolean setTransactionIsolation;

    /** A flag indicating if setTypeMap was called and the type map might have changed. */
    private boolean setTypeMap;

    /** A flag indicating if setHoldability was called and the holdability may have changed. */
    private boolean setHoldability;

    /** A flag indicating if the connection has been closed. */
    private boolean isClosed;

    /** The reference back to the connection pool. */
    private JdbcConnectionPool pool;

    /** The catalog of the connection at the time it was created. */
    private String originalCatalog;

    /** The type map of the connection at the time it was created. */
    private Map originalTypeMap;

    /** The transaction isolation mode of the connection at the time it was created. */
    private int originalTransactionIsolation;

    /** The auto-commit mode of the connection at the time it was created. */
    private boolean originalAutoCommit;

    /** The read-only mode of the connection at the time it was created. */
    private boolean originalReadOnly;

    /** The holdability at connection creation time. */
    private int originalHoldability;

    /** The current transaction isolation. */
    private int currentTransactionIsolation;

    /** The current auto-commit. */
    private boolean currentAutoCommit;

    /** The current read-only mode. */
    private boolean currentReadOnly;

    /** A flag indicating whether a transaction may have been started. */
    private boolean transactionPossiblyOpen;

    /** The cache for prepared statements. */
    private PreparedStatementCache preparedStatementCache;

    /** The prepared statement for the validity-checks. */
    private PreparedStatement preparedCheckStatement;

    /** The check statement accompanying the prepared statement for the validity-checks. */
    private String validityCheckStatement;

    /** The stack trace at getConnection time. */
    private JdbcConnectionPoolSQLException getConnectionStackTrace;

    /**
     * Create a new connection from an underlying JDBC connection and an id.
     *
     * @param pool The connection pool.
     * @param id The id of the new pooled connection.
     * @param connection The underlying JDBC connection.
     * @param preparedStatementCacheSize The size of the prepared statement and callable statement cache.
     * @exception SQLException If an error occurs retrieving properties from the JDBC connection.
     */
    JdbcConnectionPoolConnection(JdbcConnectionPool pool, int id, Connection connection,
                                 int preparedStatementCacheSize)
        throws SQLException {
        // connection and pool must be assigned before the cache is built and before
        // initOriginalConnectionProperties() reads from the real connection.
        this.id = id;
        // Each instance gets a fresh counter, so log lines for the same id can be told apart.
        this.counter = getNextCounterValue();
        updateLastTimeUsed();
        this.connection = connection;
        setAutoCommit = false;
        setReadOnly = false;
        setCatalog = false;
        setTransactionIsolation = false;
        setTypeMap = false;
        setHoldability = false;
        this.pool = pool;
        originalCatalog = null;
        originalTypeMap = null;
        // This is only a placeholder; initOriginalConnectionProperties() replaces it with the
        // driver's value.
        originalTransactionIsolation = -1;
        originalAutoCommit = false;
        originalReadOnly = false;
        // originalHoldability stays -1 until the first setHoldability() call reads it.
        // resetConnection() uses it only after such a call.
        originalHoldability = -1;
        transactionPossiblyOpen = false;
        preparedCheckStatement = null;
        validityCheckStatement = null;
        getConnectionStackTrace = null;
        // The cache is given the pool's lock object rather than a lock of its own.
        preparedStatementCache = new PreparedStatementCache(preparedStatementCacheSize, pool.getLockObject());
        initOriginalConnectionProperties();
    }

    /**
     * Create a new shallow copy of an existing connection.
     * All existing connection properties must have been initialized already.
     *
     * @param con The connection to copy.
     */
    JdbcConnectionPoolConnection(JdbcConnectionPoolConnection con) {
        // Shallow copy: the real connection, the statement cache and the check statement are
        // shared with con. The state flags are copied once and change separately afterwards. Only
        // the counter is new.
        this.id = con.id;
        this.counter = getNextCounterValue();
        this.lastTimeUsed = con.lastTimeUsed;
        this.isValid = con.isValid;
        this.connection = con.connection;
        this.setAutoCommit = con.setAutoCommit;
        this.setReadOnly = con.setReadOnly;
        this.setCatalog = con.setCatalog;
        this.setTransactionIsolation = con.setTransactionIsolation;
        this.setTypeMap = con.setTypeMap;
        this.setHoldability = con.setHoldability;
        this.isClosed = con.isClosed;
        this.pool = con.pool;
        this.originalCatalog = con.originalCatalog;
        this.originalTypeMap = con.originalTypeMap;
        this.originalTransactionIsolation = con.originalTransactionIsolation;
        this.originalAutoCommit = con.originalAutoCommit;
        this.originalReadOnly = con.originalReadOnly;
        this.originalHoldability = con.originalHoldability;
        this.currentTransactionIsolation = con.currentTransactionIsolation;
        this.currentAutoCommit = con.currentAutoCommit;
        this.currentReadOnly = con.currentReadOnly;
        this.transactionPossiblyOpen = con.transactionPossiblyOpen;
        this.preparedStatementCache = con.preparedStatementCache;
        this.preparedCheckStatement = con.preparedCheckStatement;
        this.validityCheckStatement = con.validityCheckStatement;
        this.getConnectionStackTrace = con.getConnectionStackTrace;
    }

    /**
     * Initialize the connection specific properties from a given underlying JDBC connection.
     *
     * @exception SQLException When an SQL exception occurs.
     */
    private void initOriginalConnectionProperties()
        throws SQLException {
        // Defaults to invalid state to prevent calls to checkValid
        isValid = false;
        isClosed = false;

        // If any driver read from here on throws (apart from the type map read), isValid stays
        // false and the exception leaves the constructor.
        originalCatalog = connection.getCatalog();

        // A driver that cannot provide a type map leaves the original type map null
        try {
            // The Error subclasses are caught too, so a driver built against an older version of
            // the Connection interface does not break construction.
            originalTypeMap = connection.getTypeMap();
        } catch (AbstractMethodError ex) {
            originalTypeMap = null;
        } catch (SQLException ex) {
            originalTypeMap = null;
        } catch (VerifyError verifyError) {
            originalTypeMap = null;
        } catch (UnsupportedOperationException ex) {
            originalTypeMap = null;
        }
        // The current values start equal to the originals. The getters answer from these fields,
        // not from the driver.
        originalTransactionIsolation = connection.getTransactionIsolation();
        currentTransactionIsolation = originalTransactionIsolation;
        originalAutoCommit = connection.getAutoCommit();
        currentAutoCommit = originalAutoCommit;
        originalReadOnly = connection.isReadOnly();
        currentReadOnly = originalReadOnly;

        // After initializing, we need to define a valid state to allow the object to be used.
        // Only exception is the type map, which may be null.
        isValid = true;
    }

    /**
     * Return the real underlying connection.
     *
     * @return The underlying real JDBC connection.
     */
    public Connection getRealConnection() {
        if (LOGGER.isDebugEnabled()) {
            StringBuffer message = new StringBuffer("[");
            message.append(id).append(" (").append(counter);
            message.append(")]: Method 'getRealConnection' called.");
            LOGGER.debug(message.toString());
        }

        // Changes made directly on the returned connection bypass the memorized state. close()
        // will not reset them, and getters such as getAutoCommit() will not see them.
        return connection;
    }

    /**
     * Return the real underlying connection (called only internally).
     *
     * @return The underlying real JDBC connection.
     */
    Connection getRealConnectionInternally() {
        // Unlike getRealConnection(), no debug line is logged.
        return connection;
    }

    /**
     * Determine if the connection is valid and can be used by clients.
     *
     * @return true if the connection is valid and false if the connection contains an invalid state.
     */
    boolean isValid() {
        return isValid;
    }

    /**
     * Discard the real underlying connection by terminating it hard.
     *
     * @param ignoreExceptions If this flag is set to true, exceptions will be ignored.
     */
    void discardConnection(boolean ignoreExceptions) {
        // Resources are released only for a valid connection. An invalid one either never finished
        // initialization, had its real connection closed by resetConnection(), or was already
        // discarded.
        if (isValid) {
            try {
                // Closing a connection closes its statements too, so the check statement is only closed explicitly
                // while the connection is still open.
                if (preparedCheckStatement != null) {
                    boolean closed = false;
                    closed = connection.isClosed();

                    if (!closed) {
                        preparedCheckStatement.close();
                    }
                }
            } catch (SQLException ex) {
                if (!ignoreExceptions) {
                    ex.printStackTrace();
                }
            }

            try {
                // The statement cache is destroyed before the real connection is closed.
                preparedStatementCache.destroy();
            } catch (SQLException ex) {
                if (!ignoreExceptions) {
                    ex.printStackTrace();
                }
            }

            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException ex) {
                if (!ignoreExceptions) {
                    ex.printStackTrace();
                }
            }
        }

        // References are cleared even when nothing was closed. Any later call then fails in
        // checkValid as "invalid", and finalize() no longer calls the pool. Copies made by the
        // copy constructor still hold their own references to the same real connection and cache.
        preparedCheckStatement = null;
        validityCheckStatement = null;
        preparedStatementCache = null;
        connection = null;
        isValid = false;
        isClosed = true;
        pool = null;
    }

    /**
     * Validate the real underlying connection using a statement that is executed, the returning result set is checked
     * for a valid response and then the result set is closed.
     *
     * @param checkStatement The statement to check.
     * @return true if the connection was successfully validated and false if an error occurred or the returned result
     *         set is empty and the connection is therefore invalid.
     */
    boolean validate(String checkStatement) {
        // A null check statement is treated as a programming error, not reported as an invalid
        // connection.
        if (checkStatement == null) {
            throw new NullPointerException("Check statement is null");
        }

        // The check statement is prepared once on the real connection and kept for the
        // connection's lifetime; discardConnection() closes it. If preparing fails,
        // preparedCheckStatement stays null, and the next call prepares again with whatever string
        // it is given.
        if (preparedCheckStatement == null) {
            validityCheckStatement = checkStatement;

            try {
                preparedCheckStatement = connection.prepareStatement(checkStatement);
            } catch (SQLException ex) {
                return false;
            }
        } else {
            // Once prepared, the check text is fixed. A different string is rejected rather than
            // silently running the old statement.
            if (!checkStatement.equals(validityCheckStatement)) {
                throw new IllegalArgumentException("Validity check statement must not change!");
            }
        }

        ResultSet resultSet = null;

        try {
            resultSet = preparedCheckStatement.executeQuery();
            // true means the query returned at least one row. An empty result counts as an invalid
            // connection.
            boolean result = resultSet.next();

            // The check statement is executed directly on the "real" connection (bypassing the wrappers), so a
            // connection without auto-commit ends the check with a commit call.
            if (!currentAutoCommit) {
                // The commit goes straight to the real connection. Any SQLException it throws
                // makes the check return false.
                connection.commit();
            }

            return result;
        } catch (SQLException ex) {
            return false;
        } finally {
            // Only the result set is closed; preparedCheckStatement stays open for the next
            // validation.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Reset the connection to its as close as possible original state.
     */
    private void resetConnection() {
        // Restores each property the client changed, in this order: warnings, catalog, type map,
        // holdability, isolation, auto-commit, read-only. The public setters are reused, so this
        // must run while isClosed is still false. Each setter sets its change flag again, which is
        // why every flag is cleared after its call.
        try {
            // Clear the warnings first
            clearWarnings();

            if (setCatalog) {
                // With no original catalog known there is nothing to restore, but the flag is
                // still cleared.
                if (originalCatalog != null) {
                    setCatalog(originalCatalog);
                }

                setCatalog = false;
            }

            if (setTypeMap) {
                // originalTypeMap is null when the driver could not provide one, and it is then
                // passed on as null.
                setTypeMap(originalTypeMap);
                setTypeMap = false;
            }

            if (setHoldability) {
                // setHoldability is true here, so the setter forwards originalHoldability without
                // reading the driver again. That value was captured by the first setHoldability()
                // call of this checkout.
                setHoldability(originalHoldability);
                setHoldability = false;
            }

            if (setTransactionIsolation) {
                // Going through the setter also brings currentTransactionIsolation back to the
                // original.
                if (currentTransactionIsolation != originalTransactionIsolation) {
                    setTransactionIsolation(originalTransactionIsolation);
                }

                setTransactionIsolation = false;
            }

            if (setAutoCommit) {
                if (currentAutoCommit != originalAutoCommit) {
                    // Going through the setter also clears transactionPossiblyOpen.
                    setAutoCommit(originalAutoCommit);
                }

                setAutoCommit = false;
            }

            if (setReadOnly) {
                if (currentReadOnly != originalReadOnly) {
                    setReadOnly(originalReadOnly);
                }

                setReadOnly = false;
            }
        } catch (SQLException ex) {
            // Any failure stops the remaining restores. The connection is no longer known to be in
            // its original state, so it is marked invalid and its real connection is closed.
            LOGGER.error("Error resetting connection", ex);
            ex.printStackTrace();
            // We invalidate this connection and leave it as quickly as possible
            isValid = false;

            try {
                // isValid is already false here, so a later discardConnection() only clears
                // references and does not close the statements or the cache.
                connection.close();
            } catch (SQLException exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Return the date and time where the connection was last used.
     *
     * @return The moment the connection was last used.
     */
    long getLastTimeUsed() {
        return lastTimeUsed;
    }

    /**
     * Mark the connection as "open again".
     *
     * @param keepGetConnectionStackTrace If true keep the get connection stack trace.
     */
    void reopenConnection(boolean keepGetConnectionStackTrace) {
        // The idle time that close() reports is measured from the last use, starting here.
        updateLastTimeUsed();

        if (keepGetConnectionStackTrace) {
            // The exception is created but never thrown. It records the caller's stack trace at
            // checkout for the warnings in close() and finalize().
            getConnectionStackTrace = new JdbcConnectionPoolSQLException("Open stack trace");
        } else {
            getConnectionStackTrace = null;
        }

        isClosed = false;
    }

    /**
     * This method marks a transaction as opened.
     * Therefore, a commit or a rollback will be passed to the underlying JDBC connection.
     *
     * @exception SQLException When an SQL exception occurs.
     */
    void transactionPossiblyOpened()
        throws SQLException {
        // In auto-commit mode every statement commits itself, so the flag is raised only when
        // auto-commit is off. While it is false, commit() and rollback() skip the driver call.
        if (!currentAutoCommit) {
            transactionPossiblyOpen = true;
        }
    }

    /**
     * Update the "last time used" member to the actual system's time.
     */
    private void updateLastTimeUsed() {
        lastTimeUsed = System.currentTimeMillis();
    }

    /**
     * This method checks if the connection is valid.
     * If not, an SQLException is thrown.
     *
     * @exception SQLException If the connection is not valid.
     */
    private void checkValid()
        throws SQLException {
        // Validity is tested before the closed flag, so a discarded connection reports "invalid"
        // even though it is also closed.
        if (!isValid) {
            throw new SQLException("Connection " + id + " (" + counter + ") is invalid!");
        }

        if (isClosed) {
            throw new SQLException("Connection " + id + "( " + counter + ") is already closed!");
        }

        // Every delegated call counts as a use.
        updateLastTimeUsed();
    }

    /**
     * The statement method of this object exactly delegates to the real object.
     *
     * @exception SQLException If performing the operation fails.
     * @return The statement created by the underlying JDBC connection.
     */
    public Statement createStatement()
        throws SQLException {
        StringBuffer message = getDebugBuffer();

        if (message != null) {
            message.append("createStatement");
            LOGGER.debug(message.toString());
        }

        checkValid();
        Statement statement = connection.createStatement();
        // Plain statements are never cached.
        return new JdbcConnectionPoolStatement(this, statement);
    }

    /**
     * The statement method of this object exactly delegates to the real object.
     * If caching of prepared statements is activated (size larger than zero), the prepared statement is searched within
     * the cache by the string containing the query. If it is found in the cache, the prepared statement from the cache
     * is removed from the cache and reused for the query. A new prepared statement is only created if none could be
     * found in the cache. If no new prepared statement could be found in the cache, a new one is created and returned.
     *
     * @param sql The SQL string specifying the query.
     * @exception SQLException If performing the operation fails.
     * @return The prepared statement created by the underlying JDBC connection.
     */
    public PreparedStatement prepareStatement(final String sql)
        throws SQLException {
        StringBuffer message = getDebugBuffer();

        if (message != null) {
            message.append("prepareStatement: '").append(sql).append('\'');
            LOGGER.debug(message.toString());
        }

        checkValid();

        // logWriter may be null. It is fetched once and handed to the wrapper.
        PrintWriter logWriter = pool.getLogWriter();
        // A cache hit takes the statement out of the cache, so no two callers get the same cached
        // statement. New wrappers receive preparedStatementCache.
        JdbcConnectionPoolPreparedStatement result = preparedStatementCache.remove(sql);

        if (result == null) {
            message = getDebugBuffer();

            if (message != null) {
                message.append("Creating new prepared statement for '").append(sql);
                message.append('\'');
                LOGGER.debug(message.toString());
            }

            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            result = new JdbcConnectionPoolPreparedStatement(this, preparedStatement, sql, preparedStatementCache,
                logWriter);
        } else {
            message = getDebugBuffer();

            if (message != null) {
                message.append("Reusing prepared statement for '").append(sql);
                message.append('\'');
                LOGGER.debug(message.toString());
            }

            // The cached statement is handed this wrapper, which may be a different instance from
            // the one that created it.
            result.reusePreparedStatement(this);
        }

        return result;
    }


    /**
     * The prepared statement method of this object exactly delegates to the real object.
     *
     * @param sql The SQL string specifying the query.
     * @param autoGeneratedKeys The key for specifiying whether autoGeneratedKeys should be used or not.
     * @exception SQLException If performing the operation fails.
     * @return The prepared statement created by the underlying JDBC connection.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
        throws SQLException {
        checkValid();
        PreparedStatement preparedStatement = connection.prepareStatement(sql, autoGeneratedKeys);
        // Passing null as the cache means statements created with generated-key, column or
        // result-set options are never cached.
        return new JdbcConnectionPoolPreparedStatement(this, preparedStatement, sql, null, pool.getLogWriter());
    }

    /**
     * The prepared statement method of this object exactly delegates to the real object.
     *
     * @param sql The SQL string specifying the query.
     * @param columnIndexes The array of the indexes of columns for the keys to be generated.
     * @exception SQLException If performing the operation fails.
     * @return The prepared statement created by the underlying JDBC connection.
     */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
        throws SQLException {
        checkValid();
        PreparedStatement preparedStatement = connection.prepareStatement(sql, columnIndexes);
        return new JdbcConnectionPoolPreparedStatement(this, preparedStatement, sql, null, pool.getLogWriter());
    }

    /**
     * The prepared statement method of this object exactly delegates to the real object.
     *
     * @param sql The SQL string specifying the query.
     * @param columnNames The array of column names of the keys to be generated.
     * @exception SQLException If performing the operation fails.
     * @return The prepared statement created by the underlying JDBC connection.
     */
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
        throws SQLException {
        checkValid();
        PreparedStatement preparedStatement = connection.prepareStatement(sql, columnNames);
        return new JdbcConnectionPoolPreparedStatement(this, preparedStatement, sql, null, pool.getLogWriter());
    }

    /**
     * The callable statement method of the JDBC connection is called with the real underlying connection and the result
     * is wrapped by a {@link JdbcConnectionPoolCallableStatement}, which is then returned. Cached callable statements
     * are reused.
     *
     * @param sql The SQL string specifying the call.
     * @exception SQLException If performing the operation fails.
     * @return The callable statement created by the underlying JDBC connection.
     */
    public CallableStatement prepareCall(final String sql)
        throws SQLException {
        StringBuffer message = getDebugBuffer();

        if (message != null) {
            message.append("prepareCall: '").append(sql).append('\'');
            LOGGER.debug(message.toString());
        }

        checkValid();

        PrintWriter logWriter = pool.getLogWriter();
        // Prepared and callable statements share one cache keyed only by SQL text, so this cast
        // relies on that text having been cached by prepareCall().
        JdbcConnectionPoolCallableStatement result = (JdbcConnectionPoolCallableStatement) preparedStatementCache
            .remove(sql);

        if (result == null) {
            if (pool.getLogWriter() != null) {
                pool.getLogWriter().println("Creating new callable statement for '" + sql + "'.");
            }

            CallableStatement callableStatement = connection.prepareCall(sql);
            result = new JdbcConnectionPoolCallableStatement(this, callableStatement, sql, preparedStatementCache,
                logWriter);
        } else {
            if (logWriter != null) {
                logWriter.println("Reusing callable statement for '" + sql + "'.");
            }

            result.reuseCallableStatement(this);
        }

        return result;
    }

    /**
     * The nativeSQL method of this object exactly delegates to the real object.
     *
     * @param sql The SQL statement to convert.
     *
     * @exception SQLException If performing the operation fails.
     * @return The converted string representing the SQL statement.
     */
    public String nativeSQL(String sql)
        throws SQLException {
        checkValid();
        return connection.nativeSQL(sql);
    }

    /**
     * Pass a changed auto-commit mode to the underlying connection and memorize it, so that the original mode can be
     * restored when the connection is returned to the pool. Unchanged values are ignored.
     *
     * @param autoCommit Set this flag to true for committing rapidly the transactions.
     * @exception SQLException If performing the operation fails.
     */
    public void setAutoCommit(boolean autoCommit)
        throws SQLException {
        StringBuffer message = getDebugBuffer();

        if (message != null) {
            message.append("setAutoCommit: ").append(autoCommit);
            LOGGER.debug(message.toString());
        }

        checkValid();

        // An unchanged value is not forwarded, so the setAutoCommit flag is set only by a real
        // change.
        if (currentAutoCommit != autoCommit) {
            connection.setAutoCommit(autoCommit);
            setAutoCommit = true;
            currentAutoCommit = autoCommit;
            // JDBC commits an open transaction when the auto-commit mode changes, so nothing is
            // left possibly open.
            transactionPossiblyOpen = false;
        } else {
            message = getDebugBuffer();

            if (message != null) {
                message.append("Ignored call to setAutoCommit: unchanged");
                LOGGER.debug(message.toString());
            }
        }
    }

    /**
     * Returns the memorized auto-commit mode.
     *
     * @exception SQLException If performing the operation fails.
     * @return true if the auto-commit is on and false if it is not.
     */
    public boolean getAutoCommit()
        throws SQLException {
        checkValid();
        // Answered from the memorized value without asking the driver.
        return currentAutoCommit;
    }

    /**
     * The commit method of this object delegates to the real object.
     * After a commit, an member flag is reset that indicates that a transaction has been opened.
     *
     * @exception SQLException If performing the operation fails.
     */
    public void commit()
        throws SQLException {
        StringBuffer message = getDebugBuffer();

        if (message != null) {
            message.append("commit: autoCommit(").append(currentAutoCommit);
            message.append("), transactionPossiblyOpen(");
            message.append(transactionPossiblyOpen).append(')');
            LOGGER.debug(message.toString());
        }

        checkValid();

        // JDBC drivers reject commit() in auto-commit mode. Nothing needs committing when no
        // transaction was marked as possibly open.
        if (!currentAutoCommit && transactionPossiblyOpen) {
            connection.commit();
        }

        // The flag is cleared even when the driver call was skipped. If the driver throws, the
        // flag stays set.
        transactionPossiblyOpen = false;
    }

    /**
     * The rollback method of this object delegates to the real object.
     * After a rollback, an member flag is reset that indicates that a transaction has been opened.
     *
     * @exception SQLException If performing the operation fails.
     */
    public void rollback()
        throws SQLException {
        StringBuffer message = getDebugBuffer();

        if (message != null) {
            message.append("rollback");
            LOGGER.debug(message.toString());
        }

        checkValid();

        // Same rules as commit(): rollback() is skipped in auto-commit mode or when no transaction
        // was marked.
        if (!currentAutoCommit && transactionPossiblyOpen) {
            connection.rollback();
        }

        transactionPossiblyOpen = false;
    }

    /**
     * The rollback method of this object delegates to the real object.
     * After a rollback to a savepoint, the transaction is still marked as possibly open.
     *
     * @exception SQLException If performing the operation fails.
     * @param savepoint The Savepoint
     */
    public void rollback(Savepoint savepoint)
        throws SQLException {
        checkValid();
        connection.rollback(savepoint);
        // A partial rollback leaves the transaction open, so it stays marked as possibly open.
        transactionPossiblyOpened();
    }
    
    
    /**
     * The releaseSavepoint method of this object delegates to the real object.
     * 
     * @param savepoint
     * @throws SQLException 
     */
    public void releaseSavepoint(Savepoint savepoint)
    throws SQLException {
    checkValid();
    connection.releaseSavepoint(savepoint);
}

    /**
     * Close the connection by returning it to the pool.
     *
     * @exception SQLException If performing the operation fails.
     */
    public void close()
        throws SQLException {
        StringBuffer message = getDebugBuffer();

        if (message != null) {
            message.append("close: autoCommit(").append(currentAutoCommit);
            message.append("), transactionPossiblyOpen(");
            message.append(transactionPossiblyOpen).append(')');
            LOGGER.debug(message.toString());
        }

        if (isClosed) {
            if (LOGGER.isWarnEnabled()) {
                // Log as warning and pass the stack trace of the getConnection call
                message = new StringBuffer();
                message.append("Close called on already closed connection with id ");
                message.append(id).append(" (").append(counter).append(")");

                if (getConnectionStackTrace == null) {
                    LOGGER.warn(message.toString());
                } else {
                    LOGGER.warn(message.toString(), getConnectionStackTrace);
                }
            }

            return;
        }

        // The idle time between the last connection use and the close call.
        long idleTimeBeforeClose = System.currentTimeMillis() - lastTimeUsed;

        // Evaluated only with assertions enabled. It fails when the auto-commit mode was changed
        // directly on the driver object, for example through getRealConnection() or unwrap().
        assert(currentAutoCommit == connection.getAutoCommit());

        // Only commit when auto-commit is off.
        if (!currentAutoCommit) {
            // This commit goes straight to the real connection whatever transactionPossiblyOpen
            // says, so work the client left uncommitted is committed on close, not rolled back. If
            // it throws, close() ends here: the wrapper stays open and is not checked in.
            connection.commit();
            transactionPossiblyOpen = false;
        }

        // Just before checking a connection back into the pool, we need to reset
        // all changed properties.
        resetConnection();
        // isClosed is set only after resetConnection(), because the restoring setters go through
        // checkValid and would throw "already closed" otherwise. Those setters also refresh
        // lastTimeUsed, which is why idleTimeBeforeClose is measured before them.
        isClosed = true;
        // The pool receives the wrapper with isClosed already true. If resetting failed, isValid()
        // now reports false.
        pool.checkin(this, idleTimeBeforeClose);
    }

    /**
     * True, if the connection is closed.
     *
     * @return true if the connection is closed and false if not.
     * @exception SQLException If performing the operation fails.
     */
    public boolean isClosed()
        throws SQLException {
        // Reports only the wrapper's flag, without checkValid and without asking the driver.
        return isClosed;
    }

    /**
     * The database meta data method of this object exactly delegates to the real object.
     *
     * @exception SQLException If performing the operation fails.
     * @return The meta data for the underlying JDBC connection.
     */
    public DatabaseMetaData getMetaData()
        throws SQLException {
        checkValid();
        // The flag tells the metadata wrapper whether statement caching is on, meaning the
        // capacity is above zero.
        return new JdbcConnectionPoolDatabaseMetaData(this, preparedStatementCache.getCapacity() > 0);
    }


    /**
     * The set read only method memorizes the new state of the read only flag, so that the original state can be
     * restored when the connection is returned to the pool.
     *
     * @param readOnly
     *            Decides whether the connection is set into read-only mode (if true) or not (if false).
     * @exception SQLException When passing the setReadOnly to the underlying JDBC connection fails.
     */
    public void setReadOnly(boolean readOnly)
        throws SQLException {
        checkValid();

        // An unchanged value is not forwarded and does not mark a change that close() would undo.
        if (currentReadOnly != readOnly) {
            connection.setReadOnly(readOnly);
            setReadOnly = true;
            currentReadOnly = readOnly;
        }
    }

    /**
     * Returns the memorized read-only mode.
     *
     * @return true if the connection is read-only and false if not.
     * @exception SQLException If performing the operation fails.
     */
    public boolean isReadOnly()
        throws SQLException {
        checkValid();
        return currentReadOnly;
    }

    /**
     * The set catalog method memorizes catalog change as some pooling strategies need to reset the catalog to its
     * original state.
     *
     * @exception SQLException If performing the setCatalog call fails.
     */
    public void setCatalog(String catalog)
        throws SQLException {
        checkValid();

        // Example: the original catalog is "A". setCatalog("A") is not forwarded and leaves the
        // flag false. setCatalog("B") is forwarded. A later setCatalog("A") is forwarded too,
        // because the flag is now set. With a null original catalog, every call is forwarded.
        if (setCatalog || originalCatalog == null || !originalCatalog.equals(catalog)) {
            connection.setCatalog(catalog);
            setCatalog = true;
        }
    }

    /**
     * Returns the original catalog if it was never changed, otherwise the catalog of the underlying JDBC connection.
     *
     * @return The catalog of the underlying JDBC connection.
     * @exception SQLException If performing the getCatalog call fails.
     */
    public String getCatalog()
        throws SQLException {
        checkValid();

        // While the catalog is unchanged, the value read at creation is returned without a driver
        // round trip.
        if (!setCatalog) {
            return originalCatalog;
        } else {
            return connection.getCatalog();
        }
    }

    /**
     * The transaction isolation level is set by passing the new level through to the underlying connection object and
     * the level is memorized to distinguish invalid transaction isolation levels.
     *
     * @exception SQLException If setting the transaction isolation fails.
     * @param level The new transaction isolation level.
     */
    public void setTransactionIsolation(int level)
        throws SQLException {
        checkValid();

        // Example: the original is Connection.TRANSACTION_READ_COMMITTED. Setting the same level
        // does nothing. Setting TRANSACTION_SERIALIZABLE is forwarded and marks the change, and
        // close() restores READ_COMMITTED.
        if (currentTransactionIsolation != level) {
            connection.setTransactionIsolation(level);
            setTransactionIsolation = true;
            currentTransactionIsolation = level;
        }
    }

    /**
     * Returns the transaction isolation level memorized in the internal variable.
     *
     * @exception SQLException If retrieving the transaction isolation level fails.
     * @return The transaction isolation level.
     */
    public int getTransactionIsolation()
        throws SQLException {
        checkValid();
        return currentTransactionIsolation;
    }

    /**
     * The warnings are dealt with by delegating the method call to the underlying connection.
     *
     * @exception SQLException If dealing with warnings fails.
     * @return The current warnings at the time this method is called.
     */
    public SQLWarning getWarnings()
        throws SQLException {
        checkValid();
        return connection.getWarnings();
    }

    /**
     * The warnings clearing method is passed to the underlying connection.
     *
     * @exception SQLException If clearing the warnings fails.
     */
    public void clearWarnings()
        throws SQLException {
        checkValid();
        connection.clearWarnings();
    }

    /**
     * The result set type and concurrency methods are implemented by delegating them to the real object.
     *
     * @param resultSetType The result set type.
     * @param resultSetConcurrency The result set concurrency.
     * @exception SQLException If performing the operation fails.
     * @return The statement created by the underlying JDBC connection.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
        throws SQLException {
        checkValid();
        Statement statement = connection.createStatement(resultSetType, resultSetConcurrency);
        return new JdbcConnectionPoolStatement(this, statement);
    }

    /**
     * The statement method of this object exactly delegates to the real object.
     *
     * @param resultSetType                   One of <code>ResultSet.TYPE_FORWARD_ONLY</code>,
     *                                        <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>,
     *                                        <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>.
     * @param resultSetHoldability            One of <code>ResultSet.HOLD_CURSORS_OVER_COMMIT</code>,
     *                                        <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code>.
     * @throws java.sql.SQLException If performing the operation fails.
     * @return The statement created by the underlying JDBC connection.
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException {
        checkValid();
        Statement statement = connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        return new JdbcConnectionPoolStatement(this, statement);
    }

    /**
     * All prepared statement methods delegate simply to the underlying connection thus checking if the connection is OK
     * and calling the analogous method of the real connection.
     *
     * @exception SQLException If performing the operation fails.
     * @param sql
     *            The string containing the SQL query.
     * @param resultSetType
     *            The result set type.
     * @param resultSetConcurrency
     *            The result set concurrency.
     * @return The statement created.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException {
        checkValid();
        PreparedStatement preparedStatement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
        return new JdbcConnectionPoolPreparedStatement(this, preparedStatement, sql, null, pool.getLogWriter());
    }

    /**
     * All prepared statement methods delegate simply to the underlying connection thus checking if the connection is OK
     * and calling the analogous method of the real connection.
     *
     * @exception SQLException If performing the operation fails.
     * @param sql
     *            The string containing the SQL query.
     * @param resultSetType
     *            The result set type.
     * @param resultSetConcurrency
     *            The result set concurrency.
     * @param resultSetHoldability
     *            The holdability of the result set.
     * @return The statement created.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability)
        throws SQLException {
        checkValid();
        PreparedStatement preparedStatement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency,
            resultSetHoldability);
        return new JdbcConnectionPoolPreparedStatement(this, preparedStatement, sql, null, pool.getLogWriter());
    }

    /**
     * The callable statement method of the JDBC connection is called with the real underlying connection and the result
     * is wrapped by a {@link JdbcConnectionPoolCallableStatement}, which is then returned.
     *
     * @param sql The SQL string specifying the call.
     * @exception SQLException If performing the operation fails.
     * @param resultSetType The deisred result set type.
     * @param resultSetConcurrency The desired result set concurrency.
     * @return The callable statement created by the underlying JDBC connection.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws SQLException {
        checkValid();
        CallableStatement callableStatement = connection.prepareCall(sql, resultSetType, resultSetConcurrency);
        // Not cached, like the prepareStatement overloads that take options.
        return new JdbcConnectionPoolCallableStatement(this, callableStatement, sql, null, pool.getLogWriter());
    }

    /**
     * The callable statement method of the JDBC connection is called with the real underlying connection and the result
     * is wrapped by a {@link JdbcConnectionPoolCallableStatement}, which is then returned.
     *
     * @param sql The SQL string specifying the call.
     * @exception SQLException If performing the operation fails.
     * @param resultSetType The deisred result set type.
     * @param resultSetConcurrency The desired result set concurrency.
     * @param resultSetHoldability The desired result set holdability.
     * @return The callable statement created by the underlying JDBC connection.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability)
        throws SQLException {
        checkValid();
        CallableStatement callableStatement = connection.prepareCall(sql, resultSetType, resultSetConcurrency,
            resultSetHoldability);
        return new JdbcConnectionPoolCallableStatement(this, callableStatement, sql, null, pool.getLogWriter());
    }

    /**
     * Retrieve the real underlying type map from the JDBC connection.
     */
    public Map getTypeMap()
        throws SQLException {
        checkValid();
        // Read from the driver, unlike the memorized auto-commit, read-only and isolation values.
        return connection.getTypeMap();
    }

    /**
     * Simply pass the new type map to the underlying JDBC connection and memorize the type map setting.
     */
    public void setTypeMap(Map typeMap)
        throws SQLException {
        checkValid();
        // Always forwarded, with no comparison against the current map.
        connection.setTypeMap(typeMap);
        setTypeMap = true;
    }

    /**
     * Retrieve the JDBC behavior when encountering commits.
     *
     * @exception SQLException If retrieving the holdability fails.
     * @return The holdability (ResultSet.CLOSE_CURSORS_AT_COMMIT or ResultSet.HOLD_CURSORS_OVER_COMMIT);
     */
    public int getHoldability()
        throws SQLException {
        checkValid();
        return connection.getHoldability();
    }

    /**
     * Simply pass the new holdability setting to the underlying JDBC connection and memorize the holdability change.
     *
     * @param holdability
     *            The holdability for result sets.
     * @exception SQLException If setting the result holdability fails.
     */
    public void setHoldability(int holdability)
        throws SQLException {
        checkValid();

        // The original holdability is read lazily, on the first call of a checkout, before
        // anything is changed. Later calls skip this read so the pre-change value is kept.
        if (!setHoldability) {
            originalHoldability = connection.getHoldability();
        }

        // Example: the driver reports ResultSet.HOLD_CURSORS_OVER_COMMIT. Setting that same value
        // is not forwarded and leaves the flag false. Setting CLOSE_CURSORS_AT_COMMIT is
        // forwarded, and from then on every call is.
        if (setHoldability || originalHoldability != holdability) {
            connection.setHoldability(holdability);
            setHoldability = true;
        }
    }

    /**
     * Simply pass the method call to the underlying connection
     *
     * @exception SQLException If setting set SavePoint fails.
     * @return The created savePoint object.
     *
     */
    public Savepoint setSavepoint()
        throws SQLException {
        checkValid();
        return connection.setSavepoint();
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param name
     *            The name of the save point.
     * @exception SQLException If setting set SavePoint fails.
     * @return The created savePoint object.
     */
    public Savepoint setSavepoint(String name)
        throws SQLException {
        checkValid();
        return connection.setSavepoint(name);
    }

    /**
     *
     * @throws SQLException
     * @return Returns the connection network timeout.
     *
     */

    public int getNetworkTimeout()
        throws SQLException {
        checkValid();
        return this.connection.getNetworkTimeout();
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param executor
     *            The passed in executor.
     * @param milliseconds
     *            Network timeout time interval.
     * @exception SQLException If setting network timeout fails.
     */
    public void setNetworkTimeout(Executor executor, int milliseconds)
        throws SQLException {
        checkValid();
        this.connection.setNetworkTimeout(executor, milliseconds);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param executor
     *            The passed-in executor.
     * @exception SQLException
     *            If an Error is thrown.
     *
     */
    public void abort(Executor executor)
        throws SQLException {
        checkValid();
        this.connection.abort(executor);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @exception SQLException
     *            If an Error is thrown.
     *
     */
    public String getSchema()
        throws SQLException {
        checkValid();
        return this.connection.getSchema();
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param schema
     *            The sets the given schema name to access.
     * @exception SQLException
     *            If setting Schema fails.
     *
     */
    public void setSchema(String schema)
        throws SQLException {
        checkValid();
        // Schema, client info and network timeout changes are not recorded, so close() does not
        // undo them.
        this.connection.setSchema(schema);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param typeName
     *            The SQL structure.
     * @param attributes
     *            An array of Objects to be used as the attributes.
     * @exception SQLException
     *            If the method causes an error.
     *
     */
    public Struct createStruct(String typeName, Object[] attributes)
        throws SQLException {
        checkValid();
        return this.connection.createStruct(typeName, attributes);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param typeName
     *            The SQL structure.
     * @param elements
     *            An array of Objects to be used as the elements.
     * @exception SQLException
     *            If the method causes an error.
     *
     */
    public Array createArrayOf(String typeName, Object[] elements)
        throws SQLException {
        checkValid();
        return this.connection.createArrayOf(typeName, elements);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @exception SQLException
     *            If the method throws an error.
     *
     */
    public Properties getClientInfo()
        throws SQLException {
        checkValid();
        return this.connection.getClientInfo();
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param name
     *            The name of the client info.
     * @exception SQLException
     *            If the method throws an error.
     *
     */

    public String getClientInfo(String name)
        throws SQLException {
        checkValid();
        return this.connection.getClientInfo(name);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @exception SQLException
     *            If the method throws an error.
     *
     */
    public boolean isValid(int timeout)
        throws SQLException {
        // checkValid runs first, so on an invalid or closed wrapper this throws instead of
        // returning false.
        checkValid();
        return this.connection.isValid(timeout);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param properties
     *            The list of client info properties to set.
     * @throws SQLClientInfoException If an error occurs.
     */


    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        try {
            // The message from checkValid is not carried into the SQLClientInfoException.
            this.checkValid();
        } catch(SQLException ex) {
            // Only SQLClientInfoException may be thrown here.
            throw new SQLClientInfoException();
        }

        this.connection.setClientInfo(properties);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param name
     *            The client info name property to set.
     * @param value
     *            The value to set for the property.
     * @throws SQLClientInfoException If an error occurs.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            this.checkValid();
        } catch(SQLException ex) {
            // Only SQLClientInfoException may be thrown here.
            throw new SQLClientInfoException();
        }

        this.connection.setClientInfo(name, value);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @exception SQLException
     *            If the method throws an error.
     *
     */
    public SQLXML createSQLXML()
        throws SQLException {
        checkValid();
        return this.connection.createSQLXML();
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @exception SQLException
     *            If the method throws an error.
     *
     */
    public NClob createNClob()
        throws SQLException {
        checkValid();
        return this.connection.createNClob();
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @exception SQLException
     *            If the method throws an error.
     *
     */
    public Blob createBlob()
        throws SQLException {
        checkValid();
        return this.connection.createBlob();
    }

    /**
     * Simply pass the method cal to the underlying connection.
     *
     * @exception SQLException
     *            If the method throws an error.
     *
     */
    public Clob createClob()
        throws SQLException {
        checkValid();
        return this.connection.createClob();
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param iface
     *            The wrapper class interface.
     * @exception SQLException
     *            If the method throws an error.
     *
     */
    public boolean isWrapperFor(Class<?> iface)
        throws SQLException {
        checkValid();
        return this.connection.isWrapperFor(iface);
    }

    /**
     * Simply pass the method call to the underlying connection.
     *
     * @param iface
     *            The underlying interface.
     * @exception SQLException
     *            If the method throws an error.
     * @return The new object.
     *
     */
    public <T> T unwrap(Class<T> iface)
        throws SQLException {
        checkValid();
        // Like getRealConnection(), the returned driver object bypasses the memorized state.
        return this.connection.unwrap(iface);
    }

    /**
     * Creates a string representation (for debugging purposes).
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("Connection ");
        result.append(id).append(" (").append(counter);
        result.append("), Valid: ");
        result.append(isValid);
        result.append(", Closed: ");
        result.append(isClosed);
        result.append(", Last time used: ");
        result.append(lastTimeUsed);
        return result.toString();
    }

    /**
     * Discards a connection that is still valid but was never closed. The stack trace of the getConnection call is
     * logged, if available, to enable tracing.
     *
     * @exception Throwable Exception on finalization of this object.
     */
    protected void finalize()
        throws Throwable {
        try {
            // Only a wrapper that is still valid and open is discarded. After close() or
            // discardConnection(), the finalizer does nothing.
            if (isValid && !isClosed) {
                StringBuffer message = new StringBuffer();
                message.append("Unclosed connection in finalizer: ");
                message.append(this);

                if (getConnectionStackTrace == null) {
                    LOGGER.warn(message.toString());
                } else {
                    LOGGER.warn(message.toString(), getConnectionStackTrace);
                }

                // In case a connection was not closed, we completely discard the connection, since otherwise, the
                // connection might not have been closed and cleaned up properly.  This could cause transaction
                // to leak etc.
                pool.discardConnection(this, true);
            }
        } finally {
            // super.finalize() runs even if logging or discarding throws.
            super.finalize();
        }
    }

    /**
     * Retrieves the string buffer indicating the id and the counter member for debugging, if the debugging flag is set.
     * If the debug flag is not specified, null is returned.
     *
     * @return The StringBuffer filled with the id and counter, if debugging is on, otherwise, null.
     */
    private StringBuffer getDebugBuffer() {
        StringBuffer result = null;

        // Returning null lets callers skip building messages when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            result = new StringBuffer("[");
            result.append(id).append(" (").append(counter).append(")]: ");
        }

        return result;
    }

    /**
     * Get the next counter value in a thread-safer way.
     *
     * @return The next counter value.
     */
    private static synchronized long getNextCounterValue() {
        // Synchronized because constructors on several threads share the static counter. The
        // pre-increment makes the first value 1.
        return ++nextCounter;
    }
}
