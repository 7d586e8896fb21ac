/*
 * Wraps a physical PreparedStatement handed out by a pooled connection. Each parameter setter and
 * execute call is forwarded to it after checking that the wrapper is still valid and, for all but
 * clearParameters and close, that its connection passes checkConnection. The execute calls also
 * tell the superclass a transaction may have opened, and executeQuery wraps the result set with
 * this statement as its owner. Closing either returns the wrapper to the shared
 * PreparedStatementCache under its SQL text, with parameters cleared and a close time stamped, or
 * closes it for good when there is no cache or its capacity is zero. The package methods give the
 * cache the SQL key and close time, reactivate an instance for a pool connection, and close it for
 * good, as the cache does when it evicts.
 */
package de.dorrevia.jdbc.pool;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * An instance is valid while handed out and invalid while parked in the cache or after a real
 * close. isValid alone records which state it is in, and every delegating method throws once it is
 * false.
 */
public class JdbcConnectionPoolPreparedStatement
   extends JdbcConnectionPoolStatement
   implements PreparedStatement
{
   private static final Log LOGGER = LogFactory.getLog(JdbcConnectionPoolPreparedStatement.class);

   // Reference to the underlaying prepared statement
   private PreparedStatement preparedStatement;

   // Flag which indicates whether this instance is still usable or ist has been closed.
   private boolean isValid;

   // Point in time when the prepared statement has been closed
   private long lastCloseTimestamp;

   // The appropriate SQL statement
   private final String sql;

   // Reference to prepared statement cache
   private PreparedStatementCache preparedStatementCache;

   // Log writer to be used
   private PrintWriter logWriter;

   /**
    * Creates an instance by storing the given references.
    * @param poolConnection Reference to the calling pool connection.
    * @param preparedStatement Reference to the underlaying prepared statement.
    * @param sql The appropriate SQL statement
    * @param cache The prepared statement cache
    * @param logWriter Log writer to be used
    */
   JdbcConnectionPoolPreparedStatement(JdbcConnectionPoolConnection poolConnection,
                                       PreparedStatement preparedStatement,
                                       String sql,
                                       PreparedStatementCache cache,
                                       PrintWriter logWriter)
   {
      // reusePreparedStatement sets isValid to true and the close time to 0, so a new wrapper
      // starts usable, and binds it to poolConnection through the superclass; it reads none of
      // sql, cache or logWriter, which are assigned after it.
      super(poolConnection, preparedStatement);
      this.preparedStatement = preparedStatement;
      reusePreparedStatement(poolConnection);
      this.sql = sql;
      this.preparedStatementCache = cache;
      this.logWriter = logWriter;
   }

   //
   // The following methods are delegations to the underlaying physical psreparedStatement.
   //
   // The delegation methods throw an SQLException when the prepared statement has been closed previously.
   //

   @Override
   public ResultSet executeQuery() throws SQLException
   {
      // All message building is skipped when getDebugBuffer returns null.
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("executeQuery");
         LOGGER.debug(message.toString());
      }
      checkValid();
      // Validity and the connection are checked before the superclass is told a transaction may be
      // open, so an invalid wrapper never reports one.
      transactionPossiblyOpened();
      ResultSet resultSet = preparedStatement.executeQuery();
      // Callers receive a pool result set tied to this wrapper, not the physical result set.
      return new JdbcConnectionPoolResultSet(this, resultSet);
   }

   @Override
   public int executeUpdate() throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("executeUpdate");
         LOGGER.debug(message.toString());
      }
      checkValid();
      // Like executeQuery and execute, an update reports a possible transaction before running on
      // the physical statement.
      transactionPossiblyOpened();
      return preparedStatement.executeUpdate();
   }

   @Override
   public void setNull(int parameterIndex, int sqlType) throws SQLException
   {
      // Setters use the full check including the connection; they run no SQL, so unlike the
      // execute calls they do not call transactionPossiblyOpened.
      checkValid();
      preparedStatement.setNull(parameterIndex, sqlType);
   }

   @Override
   public void setBoolean(int parameterIndex, boolean x) throws SQLException
   {
      checkValid();
      preparedStatement.setBoolean(parameterIndex, x);
   }

   @Override
   public void setByte(int parameterIndex, byte x) throws SQLException
   {
      checkValid();
      preparedStatement.setByte(parameterIndex, x);
   }

   @Override
   public void setShort(int parameterIndex, short x) throws SQLException
   {
      checkValid();
      preparedStatement.setShort(parameterIndex, x);
   }

   @Override
   public void setInt(int parameterIndex, int x) throws SQLException
   {
      checkValid();
      preparedStatement.setInt(parameterIndex, x);
   }

   @Override
   public void setLong(int parameterIndex, long x) throws SQLException
   {
      checkValid();
      preparedStatement.setLong(parameterIndex, x);
   }

   @Override
   public void setFloat(int parameterIndex, float x) throws SQLException
   {
      checkValid();
      preparedStatement.setFloat(parameterIndex, x);
   }

   @Override
   public void setDouble(int parameterIndex, double x) throws SQLException
   {
      checkValid();
      preparedStatement.setDouble(parameterIndex, x);
   }

   @Override
   public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
   {
      checkValid();
      preparedStatement.setBigDecimal(parameterIndex, x);
   }

   @Override
   public void setString(int parameterIndex, String x) throws SQLException
   {
      checkValid();
      preparedStatement.setString(parameterIndex, x);
   }

   @Override
   public void setBytes(int parameterIndex, byte[] x) throws SQLException
   {
      checkValid();
      preparedStatement.setBytes(parameterIndex, x);
   }

   @Override
   public void setDate(int parameterIndex, Date x) throws SQLException
   {
      checkValid();
      preparedStatement.setDate(parameterIndex, x);
   }

   @Override
   public void setTime(int parameterIndex, Time x) throws SQLException
   {
      checkValid();
      preparedStatement.setTime(parameterIndex, x);
   }

   @Override
   public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
   {
      checkValid();
      preparedStatement.setTimestamp(parameterIndex, x);
   }

   @Override
   public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
   {
      checkValid();
      preparedStatement.setAsciiStream(parameterIndex, x, length);
   }

   @Override
   public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
   {
      checkValid();
      preparedStatement.setUnicodeStream(parameterIndex, x, length);
   }

   @Override
   public void setURL(int parameterIndex, URL x) throws SQLException
   {
      checkValid();
      preparedStatement.setURL(parameterIndex, x);
   }

   @Override
   public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
   {
      checkValid();
      preparedStatement.setBinaryStream(parameterIndex, x, length);
   }

   @Override
   public void clearParameters() throws SQLException
   {
      // Only isValid is checked here, not the connection, so close can clear parameters even when
      // checkConnection would throw.
      checkValid(false);
      preparedStatement.clearParameters();
   }

   @Override
   public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
   {
      checkValid();
      preparedStatement.setObject(parameterIndex, x, targetSqlType, scale);
   }

   @Override
   public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
   {
      checkValid();
      preparedStatement.setObject(parameterIndex, x, targetSqlType);
   }

   @Override
   public void setObject(int parameterIndex, Object x) throws SQLException
   {
      checkValid();
      preparedStatement.setObject(parameterIndex, x);
   }

   @Override
   public boolean execute() throws SQLException
   {
      StringBuffer message = getDebugBuffer(LOGGER);
      if (message != null)
      {
         message.append("execute");
         LOGGER.debug(message.toString());
      }
      checkValid();
      transactionPossiblyOpened();
      // Returns the physical statement's result flag unchanged; any result set obtained from it is
      // not wrapped here.
      return preparedStatement.execute();
   }

   @Override
   public void addBatch() throws SQLException
   {
      // Adding a batch entry only checks validity and the connection; no transaction is reported
      // by this method.
      checkValid();
      preparedStatement.addBatch();
   }

   @Override
   public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
   {
      checkValid();
      preparedStatement.setCharacterStream(parameterIndex, reader, length);
   }

   @Override
   public void setRef(int parameterIndex, Ref x) throws SQLException
   {
      checkValid();
      preparedStatement.setRef(parameterIndex, x);
   }

   @Override
   public void setBlob(int parameterIndex, Blob x) throws SQLException
   {
      checkValid();
      preparedStatement.setBlob(parameterIndex, x);
   }

   @Override
   public void setClob(int parameterIndex, Clob x) throws SQLException
   {
      checkValid();
      preparedStatement.setClob(parameterIndex, x);
   }

   @Override
   public void setArray(int parameterIndex, Array x) throws SQLException
   {
      checkValid();
      preparedStatement.setArray(parameterIndex, x);
   }

   @Override
   public ResultSetMetaData getMetaData() throws SQLException
   {
      checkValid();
      // The metadata object comes straight from the physical statement and is not wrapped.
      return preparedStatement.getMetaData();
   }

   @Override
   public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
   {
      checkValid();
      preparedStatement.setDate(parameterIndex, x, cal);
   }

   @Override
   public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
   {
      checkValid();
      preparedStatement.setTime(parameterIndex, x, cal);
   }

   @Override
   public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
   {
      checkValid();
      preparedStatement.setTimestamp(parameterIndex, x, cal);
   }

   @Override
   public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
   {
      checkValid();
      preparedStatement.setNull(parameterIndex, sqlType, typeName);
   }

   @Override
   public ParameterMetaData getParameterMetaData() throws SQLException
   {
      checkValid();
      return preparedStatement.getParameterMetaData();
   }

   /**
    * Closes this prepared statement. If the statement cannot be reused it will be closed resources will be released.
    * If the statement is reusable it will be put into the prepared statement cache.
    * @see java.sql.PreparedStatement#close()
    */
   @Override
   public void close() throws SQLException
   {
      // A second close throws here, because the first close already set isValid to false, whether
      // the wrapper went to the cache or was closed for good.
      checkValid(false);
      // A cache with capacity zero counts as caching switched off, so the statement is closed for
      // real, just as when there is no cache.
      if (preparedStatementCache != null &&
          preparedStatementCache.getCapacity() > 0)
      {
         // Parameters must be cleared while isValid is still true, since clearParameters itself
         // throws on an invalid wrapper; clearing keeps values bound by one user from reaching the
         // next.
         clearParameters();

         // Enter returned prepared statement into cache
         lastCloseTimestamp = System.currentTimeMillis();
         // From here on every delegating method throws until reusePreparedStatement revalidates
         // the instance; the close time set just above is what the cache compares when it evicts.
         isValid = false;

         StringBuffer message = getDebugBuffer(LOGGER);
         if (message != null)
         {
            message.append("Returning prepared statement for '").append(sql);
            message.append("' to prepared statement cache.");
            LOGGER.debug(message.toString());
         }

         // insert may first evict and close other cached statements to make room, and any
         // SQLException from closing them propagates out of this close.
         preparedStatementCache.insert(this);
      }
      else
      {
         // Close this prepared statement
         closePreparedStatement();
      }
   }

   @Override
   public void setNClob(int parameterIndex, Reader reader) throws SQLException
   {
      checkValid();
      preparedStatement.setNClob(parameterIndex, reader);
   }

   @Override
   public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
   {
      checkValid();
      preparedStatement.setNClob(parameterIndex, reader, length);
   }

   @Override
   public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
   {
      checkValid();
      preparedStatement.setBlob(parameterIndex, inputStream);
   }

   @Override
   public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
   {
      checkValid();
      preparedStatement.setBlob(parameterIndex, inputStream, length);
   }

   @Override
   public void setClob(int parameterIndex, Reader reader) throws SQLException
   {
      checkValid();
      preparedStatement.setClob(parameterIndex, reader);
   }

   @Override
   public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
   {
      checkValid();
      preparedStatement.setClob(parameterIndex, reader, length);
   }

   @Override
   public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException
   {
      checkValid();
      preparedStatement.setNCharacterStream(parameterIndex, reader);
   }

   @Override
   public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
   {
      checkValid();
      preparedStatement.setNCharacterStream(parameterIndex, reader, length);
   }

   @Override
   public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
   {
      checkValid();
      preparedStatement.setCharacterStream(parameterIndex, reader);
   }

   @Override
   public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
   {
      checkValid();
      preparedStatement.setBinaryStream(parameterIndex, x);
   }

   @Override
   public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
   {
      checkValid();
      preparedStatement.setBinaryStream(parameterIndex, x, length);
   }

   @Override
   public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
   {
      checkValid();
      preparedStatement.setAsciiStream(parameterIndex, x);
   }

   @Override
   public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
   {
      checkValid();
      preparedStatement.setAsciiStream(parameterIndex, x, length);
   }

   @Override
   public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
   {
      checkValid();
      preparedStatement.setCharacterStream(parameterIndex, reader, length);
   }

   /**
    * @see java.sql.PreparedStatement#setSQLXML(int, java.sql.SQLXML)
    */
   @Override
   public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
      checkValid();
      preparedStatement.setSQLXML(parameterIndex, xmlObject);
   }

   /**
    * @see java.sql.PreparedStatement#setNClob(int, java.sql.NClob)
    */
   @Override
   public void setNClob(int parameterIndex, NClob value) throws SQLException {
      checkValid();
      preparedStatement.setNClob(parameterIndex, value);
   }

   /**
    * @see java.sql.PreparedStatement#setNString(int, java.lang.String)
    */
   @Override
   public void setNString(int parameterIndex, String value) throws SQLException {
      checkValid();
      preparedStatement.setNString(parameterIndex, value);
   }

   /**
    * @see java.sql.PreparedStatement#setRowId(int, java.sql.RowId)
    */
   @Override
   public void setRowId(int parameterIndex, RowId x) throws SQLException
   {
      // Like every setter, a call on a cached or closed wrapper fails in checkValid before the
      // stale or null physical statement is touched.
      checkValid();
      preparedStatement.setRowId(parameterIndex, x);
   }

   //
   // Package scope methods used by prepared statement cache
   //

   void reusePreparedStatement(JdbcConnectionPoolConnection poolConnection)
   {
      // A close time of 0 marks an instance in use; close stamps a real time before the wrapper is
      // inserted into the cache again.
      this.lastCloseTimestamp = 0l;
      this.isValid = true;
      // Rebinds the wrapper, through the superclass, to the pool connection that now owns it.
      updatePoolConnection(poolConnection);
   }

   long getLastCloseTimestamp()
   {
      // For each SQL key the cache takes the newest close time among the key's stacked statements
      // and evicts the key whose newest time is smallest. Example: one key with times 100 and 300
      // gives 300, a key with 200 gives 200, so the second key is evicted.
      return lastCloseTimestamp;
   }

   void closePreparedStatement() throws SQLException
   {
      // The superclass close runs first; if it throws, the wrapper keeps its references and
      // isValid is left as it was.
      super.close();
      // With isValid false, every later delegating call throws before it could reach the
      // preparedStatement set to null next.
      isValid = false;
      preparedStatement = null;
      preparedStatementCache = null;
      logWriter = null;
   }

   String getSQL()
   {
      // The SQL text is the cache key: insert files this wrapper under it and remove looks
      // statements up by it.
      return sql;
   }

   /**
    * Check whether this pooled prepared statement is still valid and the prepared statement underlying it.
    * @param checkConnection Flag whether the connection is to be checked as well or not.
    * @throws SQLException Thrown in case one of the two objects is invalid.
    */
   private void checkValid(boolean checkConnection) throws SQLException
   {
      // Example: a wrapper sitting in the cache has isValid false, so setInt throws here and
      // checkConnection never runs.
      if (isValid == false)
         throw new SQLException("Prepared statement is invalid!");
      if (checkConnection)
         checkConnection();
   }

   /**
    * Check whether this pooled prepared statement is still valid and the prepared statement underlying it.
    * This method calls {@link #checkValid(boolean)} with the parameter true.
    * @throws SQLException Thrown in case one of the two objects is invalid.
    */
   private void checkValid() throws SQLException
   {
      // Most delegating methods use this form; only clearParameters and close skip the connection
      // check.
      checkValid(true);
   }

}
