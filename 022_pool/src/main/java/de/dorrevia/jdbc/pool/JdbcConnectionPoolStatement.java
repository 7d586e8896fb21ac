package de.dorrevia.jdbc.pool;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Wraps a physical statement of a pooled connection. Every call first checks that the pool
 * connection it belongs to is still valid and open, so a statement kept after its connection went
 * back to the pool can no longer reach the physical connection. The execute methods tell the pool
 * connection that a transaction may have been opened, and result sets are handed out wrapped with
 * this statement as their owner. Closing always closes the physical statement.
 */
public class JdbcConnectionPoolStatement implements Statement
{
   private static final Log LOGGER = LogFactory.getLog(JdbcConnectionPoolStatement.class);

   // Reference to the pool connection the statement currently belongs to
   private JdbcConnectionPoolConnection poolConnection;

   // Reference to the underlaying physical statement
   private final Statement statement;

   /**
    * Creates an instance by storing the given references.
    * @param poolConnection Reference to the calling pool connection.
    * @param statement Reference to the underlaying statement.
    */
   JdbcConnectionPoolStatement(JdbcConnectionPoolConnection poolConnection, Statement statement)
   {
      this.poolConnection = poolConnection;
      this.statement = statement;
   }

   //
   // Package scope methods used by the pool connection and the derived statements
   //

   /**
    * Binds the statement to the given pool connection; a cached prepared statement is handed to
    * the connection wrapper that takes it from the cache.
    * @param poolConnection The pool connection the statement belongs to from now on.
    */
   void updatePoolConnection(JdbcConnectionPoolConnection poolConnection)
   {
      this.poolConnection = poolConnection;
   }

   /**
    * Tells the pool connection that a transaction may have been opened by this statement.
    * @throws SQLException If the pool connection fails.
    */
   void transactionPossiblyOpened() throws SQLException
   {
      poolConnection.transactionPossiblyOpened();
   }

   /**
    * Checks that the pool connection of this statement is still valid and not closed.
    * @throws SQLException Thrown in case the pool connection is invalid or closed.
    */
   void checkConnection() throws SQLException
   {
      if (!poolConnection.isValid())
         throw new SQLException("Connection of statement is invalid!");
      if (poolConnection.isClosed())
         throw new SQLException("Connection of statement is already closed!");
   }

   /**
    * Retrieves a buffer starting with the pool connection for debug messages.
    * @param log The log the message is meant for.
    * @return The buffer if debugging is enabled for the log, otherwise null.
    */
   StringBuffer getDebugBuffer(Log log)
   {
      StringBuffer result = null;
      if (log.isDebugEnabled())
      {
         result = new StringBuffer("[");
         result.append(poolConnection).append("]: ");
      }
      return result;
   }

   //
   // The following methods are delegations to the underlaying physical statement.
   //

   @Override
   public void addBatch(String sql) throws SQLException
   {
      checkConnection();
      statement.addBatch(sql);
   }

   @Override
   public void cancel() throws SQLException
   {
      checkConnection();
      statement.cancel();
   }

   @Override
   public void clearBatch() throws SQLException
   {
      checkConnection();
      statement.clearBatch();
   }

   @Override
   public void clearWarnings() throws SQLException
   {
      checkConnection();
      statement.clearWarnings();
   }

   @Override
   public void close() throws SQLException
   {
      statement.close();
   }

   @Override
   public void closeOnCompletion() throws SQLException
   {
      checkConnection();
      statement.closeOnCompletion();
   }

   @Override
   public boolean execute(String sql) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("execute: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.execute(sql);
   }

   @Override
   public boolean execute(String sql, int[] columnIndexes) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("execute: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.execute(sql, columnIndexes);
   }

   @Override
   public boolean execute(String sql, String[] columnNames) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("execute: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.execute(sql, columnNames);
   }

   @Override
   public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("execute: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.execute(sql, autoGeneratedKeys);
   }

   @Override
   public int[] executeBatch() throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("executeBatch");
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.executeBatch();
   }

   @Override
   public ResultSet executeQuery(String sql) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("executeQuery: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      ResultSet resultSet = statement.executeQuery(sql);
      return new JdbcConnectionPoolResultSet(this, resultSet);
   }

   @Override
   public int executeUpdate(String sql) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("executeUpdate: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.executeUpdate(sql);
   }

   @Override
   public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("executeUpdate: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.executeUpdate(sql, columnIndexes);
   }

   @Override
   public int executeUpdate(String sql, String[] columnNames) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("executeUpdate: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.executeUpdate(sql, columnNames);
   }

   @Override
   public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("executeUpdate: '").append(sql).append('\'');
         LOGGER.debug(message.toString());
      }
      checkConnection();
      transactionPossiblyOpened();
      return statement.executeUpdate(sql, autoGeneratedKeys);
   }

   @Override
   public Connection getConnection() throws SQLException
   {
      checkConnection();
      // The pool wrapper is handed out, never the physical connection.
      return poolConnection;
   }

   @Override
   public int getFetchDirection() throws SQLException
   {
      checkConnection();
      return statement.getFetchDirection();
   }

   @Override
   public int getFetchSize() throws SQLException
   {
      checkConnection();
      return statement.getFetchSize();
   }

   @Override
   public ResultSet getGeneratedKeys() throws SQLException
   {
      checkConnection();
      ResultSet resultSet = statement.getGeneratedKeys();
      return (resultSet == null) ? null : new JdbcConnectionPoolResultSet(this, resultSet);
   }

   @Override
   public int getMaxFieldSize() throws SQLException
   {
      checkConnection();
      return statement.getMaxFieldSize();
   }

   @Override
   public int getMaxRows() throws SQLException
   {
      checkConnection();
      return statement.getMaxRows();
   }

   @Override
   public boolean getMoreResults() throws SQLException
   {
      checkConnection();
      return statement.getMoreResults();
   }

   @Override
   public boolean getMoreResults(int current) throws SQLException
   {
      checkConnection();
      return statement.getMoreResults(current);
   }

   @Override
   public int getQueryTimeout() throws SQLException
   {
      checkConnection();
      return statement.getQueryTimeout();
   }

   @Override
   public ResultSet getResultSet() throws SQLException
   {
      checkConnection();
      ResultSet resultSet = statement.getResultSet();
      return (resultSet == null) ? null : new JdbcConnectionPoolResultSet(this, resultSet);
   }

   @Override
   public int getResultSetConcurrency() throws SQLException
   {
      checkConnection();
      return statement.getResultSetConcurrency();
   }

   @Override
   public int getResultSetHoldability() throws SQLException
   {
      checkConnection();
      return statement.getResultSetHoldability();
   }

   @Override
   public int getResultSetType() throws SQLException
   {
      checkConnection();
      return statement.getResultSetType();
   }

   @Override
   public int getUpdateCount() throws SQLException
   {
      checkConnection();
      return statement.getUpdateCount();
   }

   @Override
   public SQLWarning getWarnings() throws SQLException
   {
      checkConnection();
      return statement.getWarnings();
   }

   @Override
   public boolean isCloseOnCompletion() throws SQLException
   {
      checkConnection();
      return statement.isCloseOnCompletion();
   }

   @Override
   public boolean isClosed() throws SQLException
   {
      return statement.isClosed();
   }

   @Override
   public boolean isPoolable() throws SQLException
   {
      checkConnection();
      return statement.isPoolable();
   }

   @Override
   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      checkConnection();
      return statement.isWrapperFor(iface);
   }

   @Override
   public void setCursorName(String sql) throws SQLException
   {
      checkConnection();
      statement.setCursorName(sql);
   }

   @Override
   public void setEscapeProcessing(boolean enable) throws SQLException
   {
      checkConnection();
      statement.setEscapeProcessing(enable);
   }

   @Override
   public void setFetchDirection(int direction) throws SQLException
   {
      checkConnection();
      statement.setFetchDirection(direction);
   }

   @Override
   public void setFetchSize(int rows) throws SQLException
   {
      checkConnection();
      statement.setFetchSize(rows);
   }

   @Override
   public void setMaxFieldSize(int max) throws SQLException
   {
      checkConnection();
      statement.setMaxFieldSize(max);
   }

   @Override
   public void setMaxRows(int max) throws SQLException
   {
      checkConnection();
      statement.setMaxRows(max);
   }

   @Override
   public void setPoolable(boolean poolable) throws SQLException
   {
      checkConnection();
      statement.setPoolable(poolable);
   }

   @Override
   public void setQueryTimeout(int seconds) throws SQLException
   {
      checkConnection();
      statement.setQueryTimeout(seconds);
   }

   @Override
   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      checkConnection();
      return statement.unwrap(iface);
   }
}
