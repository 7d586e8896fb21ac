/*
 * Puts a pool-aware front on a driver result set. Every method except close and isClosed first
 * asks the owning pooled statement to check its pool connection, and only then forwards the call
 * to the physical result set, so a failed check throws before the driver object is touched. The
 * only state is two final references, set once by the package-private constructor. getStatement
 * returns the pooled statement instead of a driver statement. Of the row-changing methods, only
 * deleteRow, insertRow and updateRow also notify the statement before the physical change; the
 * column update methods do not.
 */
package de.dorrevia.jdbc.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps a physical result set of a pooled statement. getStatement() returns the pooled statement,
 * every other call checks the statement's pool connection and delegates. Changing rows tells the
 * pool connection that a transaction may have been opened. Closing always closes the physical
 * result set.
 */
public class JdbcConnectionPoolResultSet implements ResultSet
{
   // The pooled statement which produced this result set
   private final JdbcConnectionPoolStatement statement;

   // Reference to the underlaying physical result set
   private final ResultSet resultSet;

   /**
    * Creates an instance by storing the given references.
    * @param statement The pooled statement which produced the result set.
    * @param resultSet Reference to the underlaying result set.
    */
   JdbcConnectionPoolResultSet(JdbcConnectionPoolStatement statement, ResultSet resultSet)
   {
      // Both references are stored as given and never replaced, so every later call works on the
      // same statement and physical result set for the whole life of the wrapper.
      this.statement = statement;
      // The constructor reads nothing from the physical result set; scrolling, reading, writing
      // and closing all happen later through the methods below.
      this.resultSet = resultSet;
   }

   /**
    * Checks that the pool connection of the statement is still valid and open.
    * @throws SQLException Thrown in case the pool connection is invalid or closed.
    */
   private void checkValid() throws SQLException
   {
      // Every delegating method calls this as its first step, so a failed check stops the call
      // before the physical result set sees it; close and isClosed are the only methods that skip
      // it.
      statement.checkConnection();
   }

   //
   // The following methods are delegations to the underlaying physical result set.
   //

   @Override
   public boolean absolute(int row) throws SQLException
   {
      // Positive rows count from the start and negative rows from the end, per JDBC. On a 5-row
      // set, absolute(2) lands on row 2 and absolute(-1) lands on row 5. The driver's boolean
      // comes back unchanged.
      checkValid();
      return resultSet.absolute(row);
   }

   @Override
   public void afterLast() throws SQLException
   {
      // Cursor moves only change the physical result set. The wrapper keeps no position of its
      // own, so getRow, isAfterLast and the other position queries below read the driver's state
      // directly.
      checkValid();
      resultSet.afterLast();
   }

   @Override
   public void beforeFirst() throws SQLException
   {
      checkValid();
      resultSet.beforeFirst();
   }

   @Override
   public void cancelRowUpdates() throws SQLException
   {
      // Throwing away pending column updates writes nothing to the database, so unlike updateRow
      // this does not notify the statement.
      checkValid();
      resultSet.cancelRowUpdates();
   }

   @Override
   public void clearWarnings() throws SQLException
   {
      // This clears the driver's own warning chain. getWarnings below returns that same chain, so
      // per JDBC it yields null until a new warning arises.
      checkValid();
      resultSet.clearWarnings();
   }

   @Override
   public void close() throws SQLException
   {
      // There is no checkValid here, so a result set can still be closed after its pool connection
      // fails the check or is closed. Only the physical result set is closed; the pooled statement
      // is not touched.
      resultSet.close();
   }

   @Override
   public void deleteRow() throws SQLException
   {
      // The check runs before the notification, so a failing connection check leads to neither a
      // notification nor a delete.
      checkValid();
      // The statement is notified before the physical delete. It has therefore been notified even
      // when the driver then rejects the delete, for example on a read-only result set.
      statement.transactionPossiblyOpened();
      resultSet.deleteRow();
   }

   @Override
   public int findColumn(String columnLabel) throws SQLException
   {
      // The driver resolves the label. A label with no matching column raises the driver's
      // SQLException, which passes through unchanged.
      checkValid();
      return resultSet.findColumn(columnLabel);
   }

   @Override
   public boolean first() throws SQLException
   {
      checkValid();
      return resultSet.first();
   }

   @Override
   public Array getArray(String columnLabel) throws SQLException
   {
      // The Array comes straight from the driver and is not wrapped, so later calls on it do not
      // go through checkValid.
      checkValid();
      return resultSet.getArray(columnLabel);
   }

   @Override
   public Array getArray(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getArray(columnIndex);
   }

   @Override
   public InputStream getAsciiStream(String columnLabel) throws SQLException
   {
      checkValid();
      // The returned stream belongs to the driver, and reads on it skip the connection check. Per
      // JDBC, its content is only guaranteed until the next getter call or cursor move.
      return resultSet.getAsciiStream(columnLabel);
   }

   @Override
   public InputStream getAsciiStream(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getAsciiStream(columnIndex);
   }

   @Override
   public BigDecimal getBigDecimal(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getBigDecimal(columnLabel);
   }

   @Override
   public BigDecimal getBigDecimal(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getBigDecimal(columnIndex);
   }

   @Override
   public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
   {
      // The scale overloads are deprecated in JDBC but are still forwarded as is. The driver
      // applies the scale, so 3.14159 read with scale 2 comes back with two fraction digits.
      checkValid();
      return resultSet.getBigDecimal(columnLabel, scale);
   }

   @Override
   public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
   {
      checkValid();
      return resultSet.getBigDecimal(columnIndex, scale);
   }

   @Override
   public InputStream getBinaryStream(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getBinaryStream(columnLabel);
   }

   @Override
   public InputStream getBinaryStream(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getBinaryStream(columnIndex);
   }

   @Override
   public Blob getBlob(String columnLabel) throws SQLException
   {
      checkValid();
      // Like the Array getters, the Blob and Clob getters below hand back driver LOB objects
      // unwrapped; reading from them later is not guarded by checkValid.
      return resultSet.getBlob(columnLabel);
   }

   @Override
   public Blob getBlob(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getBlob(columnIndex);
   }

   @Override
   public boolean getBoolean(String columnLabel) throws SQLException
   {
      checkValid();
      // For SQL NULL, primitive getters return the driver default: false here, and 0 for the
      // numeric getters below. wasNull at the end of this class is how a caller tells NULL from a
      // real false or 0.
      return resultSet.getBoolean(columnLabel);
   }

   @Override
   public boolean getBoolean(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getBoolean(columnIndex);
   }

   @Override
   public byte getByte(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getByte(columnLabel);
   }

   @Override
   public byte getByte(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getByte(columnIndex);
   }

   @Override
   public byte[] getBytes(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getBytes(columnLabel);
   }

   @Override
   public byte[] getBytes(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getBytes(columnIndex);
   }

   @Override
   public Reader getCharacterStream(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getCharacterStream(columnLabel);
   }

   @Override
   public Reader getCharacterStream(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getCharacterStream(columnIndex);
   }

   @Override
   public Clob getClob(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getClob(columnLabel);
   }

   @Override
   public Clob getClob(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getClob(columnIndex);
   }

   @Override
   public int getConcurrency() throws SQLException
   {
      // The driver reports the concurrency. Only a CONCUR_UPDATABLE result set accepts the update,
      // insert and delete methods further down; on others the driver's exception passes through.
      checkValid();
      return resultSet.getConcurrency();
   }

   @Override
   public String getCursorName() throws SQLException
   {
      checkValid();
      return resultSet.getCursorName();
   }

   @Override
   public Date getDate(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getDate(columnLabel);
   }

   @Override
   public Date getDate(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getDate(columnIndex);
   }

   @Override
   public Date getDate(String columnLabel, Calendar cal) throws SQLException
   {
      // The Calendar is passed on untouched, and the driver uses its time zone to build the value.
      // The same holds for the Time and Timestamp overloads that take a Calendar.
      checkValid();
      return resultSet.getDate(columnLabel, cal);
   }

   @Override
   public Date getDate(int columnIndex, Calendar cal) throws SQLException
   {
      checkValid();
      return resultSet.getDate(columnIndex, cal);
   }

   @Override
   public double getDouble(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getDouble(columnLabel);
   }

   @Override
   public double getDouble(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getDouble(columnIndex);
   }

   @Override
   public int getFetchDirection() throws SQLException
   {
      // Fetch settings live only in the driver. setFetchDirection and setFetchSize below write
      // them there, so this returns the last value set or the driver's default.
      checkValid();
      return resultSet.getFetchDirection();
   }

   @Override
   public int getFetchSize() throws SQLException
   {
      checkValid();
      return resultSet.getFetchSize();
   }

   @Override
   public float getFloat(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getFloat(columnLabel);
   }

   @Override
   public float getFloat(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getFloat(columnIndex);
   }

   @Override
   public int getHoldability() throws SQLException
   {
      checkValid();
      return resultSet.getHoldability();
   }

   @Override
   public int getInt(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getInt(columnLabel);
   }

   @Override
   public int getInt(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getInt(columnIndex);
   }

   @Override
   public long getLong(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getLong(columnLabel);
   }

   @Override
   public long getLong(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getLong(columnIndex);
   }

   @Override
   public ResultSetMetaData getMetaData() throws SQLException
   {
      // The metadata object is the driver's own. Its methods are not guarded by the pool
      // connection check, even when called after the connection fails it.
      checkValid();
      return resultSet.getMetaData();
   }

   @Override
   public Reader getNCharacterStream(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getNCharacterStream(columnLabel);
   }

   @Override
   public Reader getNCharacterStream(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getNCharacterStream(columnIndex);
   }

   @Override
   public NClob getNClob(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getNClob(columnLabel);
   }

   @Override
   public NClob getNClob(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getNClob(columnIndex);
   }

   @Override
   public String getNString(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getNString(columnLabel);
   }

   @Override
   public String getNString(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getNString(columnIndex);
   }

   @Override
   public Object getObject(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getObject(columnLabel);
   }

   @Override
   public Object getObject(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getObject(columnIndex);
   }

   @Override
   public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
   {
      checkValid();
      // The driver does all the conversion for the Class overloads. A target type it cannot map
      // raises its SQLException, which is not caught here.
      return resultSet.getObject(columnLabel, type);
   }

   @Override
   public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
   {
      checkValid();
      // The type map is passed by reference to the driver. The wrapper does not read it or merge
      // in any default mapping.
      return resultSet.getObject(columnLabel, map);
   }

   @Override
   public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
   {
      checkValid();
      return resultSet.getObject(columnIndex, type);
   }

   @Override
   public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
   {
      checkValid();
      return resultSet.getObject(columnIndex, map);
   }

   @Override
   public Ref getRef(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getRef(columnLabel);
   }

   @Override
   public Ref getRef(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getRef(columnIndex);
   }

   @Override
   public int getRow() throws SQLException
   {
      // Row numbers start at 1. A result of 0 means there is no current row, such as before the
      // first or after the last row, per JDBC.
      checkValid();
      return resultSet.getRow();
   }

   @Override
   public RowId getRowId(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getRowId(columnLabel);
   }

   @Override
   public RowId getRowId(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getRowId(columnIndex);
   }

   @Override
   public SQLXML getSQLXML(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getSQLXML(columnLabel);
   }

   @Override
   public SQLXML getSQLXML(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getSQLXML(columnIndex);
   }

   @Override
   public short getShort(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getShort(columnLabel);
   }

   @Override
   public short getShort(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getShort(columnIndex);
   }

   @Override
   public Statement getStatement() throws SQLException
   {
      // This still runs the check, so asking for the statement throws when the connection check
      // fails instead of returning the statement.
      checkValid();
      // This returns the pooled wrapper, not the physical result set's own statement, so code that
      // goes from a result set to its statement stays on the pooled object.
      return statement;
   }

   @Override
   public String getString(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getString(columnLabel);
   }

   @Override
   public String getString(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getString(columnIndex);
   }

   @Override
   public Time getTime(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getTime(columnLabel);
   }

   @Override
   public Time getTime(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getTime(columnIndex);
   }

   @Override
   public Time getTime(String columnLabel, Calendar cal) throws SQLException
   {
      checkValid();
      return resultSet.getTime(columnLabel, cal);
   }

   @Override
   public Time getTime(int columnIndex, Calendar cal) throws SQLException
   {
      checkValid();
      return resultSet.getTime(columnIndex, cal);
   }

   @Override
   public Timestamp getTimestamp(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getTimestamp(columnLabel);
   }

   @Override
   public Timestamp getTimestamp(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getTimestamp(columnIndex);
   }

   @Override
   public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
   {
      checkValid();
      return resultSet.getTimestamp(columnLabel, cal);
   }

   @Override
   public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
   {
      checkValid();
      return resultSet.getTimestamp(columnIndex, cal);
   }

   @Override
   public int getType() throws SQLException
   {
      checkValid();
      // The scroll type decides which moves work. On a TYPE_FORWARD_ONLY result set the driver
      // rejects absolute, previous, first, last and relative, and that exception passes through
      // this wrapper.
      return resultSet.getType();
   }

   @Override
   public URL getURL(String columnLabel) throws SQLException
   {
      checkValid();
      return resultSet.getURL(columnLabel);
   }

   @Override
   public URL getURL(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getURL(columnIndex);
   }

   @Override
   public InputStream getUnicodeStream(String columnLabel) throws SQLException
   {
      checkValid();
      // The unicode stream getters are deprecated in JDBC but are forwarded unchanged. As with the
      // other streams, the driver's object is returned without a wrapper.
      return resultSet.getUnicodeStream(columnLabel);
   }

   @Override
   public InputStream getUnicodeStream(int columnIndex) throws SQLException
   {
      checkValid();
      return resultSet.getUnicodeStream(columnIndex);
   }

   @Override
   public SQLWarning getWarnings() throws SQLException
   {
      checkValid();
      // The driver's warning chain is returned as is, with no filtering or wrapping.
      return resultSet.getWarnings();
   }

   @Override
   public void insertRow() throws SQLException
   {
      // The order matches deleteRow: first the check, then the notification, then the physical
      // insert.
      checkValid();
      // The notification happens only here and in updateRow and deleteRow. moveToInsertRow and the
      // column updates that fill the insert row do not notify.
      statement.transactionPossiblyOpened();
      resultSet.insertRow();
   }

   @Override
   public boolean isAfterLast() throws SQLException
   {
      checkValid();
      return resultSet.isAfterLast();
   }

   @Override
   public boolean isBeforeFirst() throws SQLException
   {
      checkValid();
      return resultSet.isBeforeFirst();
   }

   @Override
   public boolean isClosed() throws SQLException
   {
      // There is no check, so the closed state can be asked even after the pool connection is
      // gone. The answer is the physical result set's own.
      return resultSet.isClosed();
   }

   @Override
   public boolean isFirst() throws SQLException
   {
      checkValid();
      return resultSet.isFirst();
   }

   @Override
   public boolean isLast() throws SQLException
   {
      checkValid();
      return resultSet.isLast();
   }

   @Override
   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      // The physical result set alone answers this question; the wrapper's own class is never
      // considered.
      checkValid();
      return resultSet.isWrapperFor(iface);
   }

   @Override
   public boolean last() throws SQLException
   {
      checkValid();
      return resultSet.last();
   }

   @Override
   public void moveToCurrentRow() throws SQLException
   {
      checkValid();
      resultSet.moveToCurrentRow();
   }

   @Override
   public void moveToInsertRow() throws SQLException
   {
      checkValid();
      // Moving to the insert row only opens the driver's buffer. Nothing reaches the database
      // until insertRow, which is where the statement is notified.
      resultSet.moveToInsertRow();
   }

   @Override
   public boolean next() throws SQLException
   {
      checkValid();
      // This returns false once past the last row; for example, the fourth call on a 3-row set
      // returns false. Each call runs the connection check, so a read loop throws on its next step
      // if the check starts to fail.
      return resultSet.next();
   }

   @Override
   public boolean previous() throws SQLException
   {
      checkValid();
      return resultSet.previous();
   }

   @Override
   public void refreshRow() throws SQLException
   {
      checkValid();
      resultSet.refreshRow();
   }

   @Override
   public boolean relative(int rows) throws SQLException
   {
      checkValid();
      // This moves relative to the current row, per JDBC. From row 3, relative(-2) reaches row 1
      // and relative(0) stays on row 3.
      return resultSet.relative(rows);
   }

   @Override
   public boolean rowDeleted() throws SQLException
   {
      checkValid();
      // rowDeleted, rowInserted and rowUpdated report what the driver detected for the current
      // row. Whether changes are visible at all depends on the driver.
      return resultSet.rowDeleted();
   }

   @Override
   public boolean rowInserted() throws SQLException
   {
      checkValid();
      return resultSet.rowInserted();
   }

   @Override
   public boolean rowUpdated() throws SQLException
   {
      checkValid();
      return resultSet.rowUpdated();
   }

   @Override
   public void setFetchDirection(int direction) throws SQLException
   {
      checkValid();
      resultSet.setFetchDirection(direction);
   }

   @Override
   public void setFetchSize(int rows) throws SQLException
   {
      checkValid();
      // The hint goes only to the physical result set, and the wrapper keeps no copy, so
      // getFetchSize above reads it back from the driver.
      resultSet.setFetchSize(rows);
   }

   @Override
   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      checkValid();
      // The answer comes from the physical result set, never from this wrapper. Whatever it
      // returns is not guarded by checkValid in later calls.
      return resultSet.unwrap(iface);
   }

   @Override
   public void updateArray(String columnLabel, Array x) throws SQLException
   {
      checkValid();
      // Column updates only fill the driver's buffer for the current row or the insert row, so
      // none of them notify the statement. The notification waits for updateRow or insertRow.
      resultSet.updateArray(columnLabel, x);
   }

   @Override
   public void updateArray(int columnIndex, Array x) throws SQLException
   {
      checkValid();
      resultSet.updateArray(columnIndex, x);
   }

   @Override
   public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
   {
      checkValid();
      resultSet.updateAsciiStream(columnLabel, x);
   }

   @Override
   public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
   {
      checkValid();
      resultSet.updateAsciiStream(columnIndex, x);
   }

   @Override
   public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
   {
      checkValid();
      // The int-length and long-length overloads go to the matching driver overloads. The length
      // is not checked here, so values such as a negative length are left to the driver.
      resultSet.updateAsciiStream(columnLabel, x, length);
   }

   @Override
   public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateAsciiStream(columnLabel, x, length);
   }

   @Override
   public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
   {
      checkValid();
      resultSet.updateAsciiStream(columnIndex, x, length);
   }

   @Override
   public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateAsciiStream(columnIndex, x, length);
   }

   @Override
   public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
   {
      checkValid();
      resultSet.updateBigDecimal(columnLabel, x);
   }

   @Override
   public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
   {
      checkValid();
      resultSet.updateBigDecimal(columnIndex, x);
   }

   @Override
   public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
   {
      checkValid();
      // The overloads without a length leave it to the driver to read the stream to its end. The
      // stream is handed over, not read or closed here.
      resultSet.updateBinaryStream(columnLabel, x);
   }

   @Override
   public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
   {
      checkValid();
      resultSet.updateBinaryStream(columnIndex, x);
   }

   @Override
   public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
   {
      checkValid();
      resultSet.updateBinaryStream(columnLabel, x, length);
   }

   @Override
   public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateBinaryStream(columnLabel, x, length);
   }

   @Override
   public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
   {
      checkValid();
      resultSet.updateBinaryStream(columnIndex, x, length);
   }

   @Override
   public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateBinaryStream(columnIndex, x, length);
   }

   @Override
   public void updateBlob(String columnLabel, InputStream x) throws SQLException
   {
      checkValid();
      resultSet.updateBlob(columnLabel, x);
   }

   @Override
   public void updateBlob(String columnLabel, Blob x) throws SQLException
   {
      checkValid();
      resultSet.updateBlob(columnLabel, x);
   }

   @Override
   public void updateBlob(int columnIndex, InputStream x) throws SQLException
   {
      checkValid();
      resultSet.updateBlob(columnIndex, x);
   }

   @Override
   public void updateBlob(int columnIndex, Blob x) throws SQLException
   {
      checkValid();
      resultSet.updateBlob(columnIndex, x);
   }

   @Override
   public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateBlob(columnLabel, x, length);
   }

   @Override
   public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateBlob(columnIndex, x, length);
   }

   @Override
   public void updateBoolean(String columnLabel, boolean x) throws SQLException
   {
      checkValid();
      resultSet.updateBoolean(columnLabel, x);
   }

   @Override
   public void updateBoolean(int columnIndex, boolean x) throws SQLException
   {
      checkValid();
      resultSet.updateBoolean(columnIndex, x);
   }

   @Override
   public void updateByte(String columnLabel, byte x) throws SQLException
   {
      checkValid();
      resultSet.updateByte(columnLabel, x);
   }

   @Override
   public void updateByte(int columnIndex, byte x) throws SQLException
   {
      checkValid();
      resultSet.updateByte(columnIndex, x);
   }

   @Override
   public void updateBytes(String columnLabel, byte[] x) throws SQLException
   {
      checkValid();
      resultSet.updateBytes(columnLabel, x);
   }

   @Override
   public void updateBytes(int columnIndex, byte[] x) throws SQLException
   {
      checkValid();
      resultSet.updateBytes(columnIndex, x);
   }

   @Override
   public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
   {
      checkValid();
      // Readers are passed through just as the streams above are. Whether the driver reads the
      // Reader now or at updateRow time is up to the driver.
      resultSet.updateCharacterStream(columnLabel, x);
   }

   @Override
   public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
   {
      checkValid();
      resultSet.updateCharacterStream(columnIndex, x);
   }

   @Override
   public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
   {
      checkValid();
      resultSet.updateCharacterStream(columnLabel, x, length);
   }

   @Override
   public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateCharacterStream(columnLabel, x, length);
   }

   @Override
   public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
   {
      checkValid();
      resultSet.updateCharacterStream(columnIndex, x, length);
   }

   @Override
   public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateCharacterStream(columnIndex, x, length);
   }

   @Override
   public void updateClob(String columnLabel, Reader x) throws SQLException
   {
      checkValid();
      // Like updateBlob, each updateClob overload goes to its exact driver counterpart, and the
      // LOB or Reader is not inspected here.
      resultSet.updateClob(columnLabel, x);
   }

   @Override
   public void updateClob(String columnLabel, Clob x) throws SQLException
   {
      checkValid();
      resultSet.updateClob(columnLabel, x);
   }

   @Override
   public void updateClob(int columnIndex, Reader x) throws SQLException
   {
      checkValid();
      resultSet.updateClob(columnIndex, x);
   }

   @Override
   public void updateClob(int columnIndex, Clob x) throws SQLException
   {
      checkValid();
      resultSet.updateClob(columnIndex, x);
   }

   @Override
   public void updateClob(String columnLabel, Reader x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateClob(columnLabel, x, length);
   }

   @Override
   public void updateClob(int columnIndex, Reader x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateClob(columnIndex, x, length);
   }

   @Override
   public void updateDate(String columnLabel, Date x) throws SQLException
   {
      checkValid();
      // Date, time and timestamp updates have no Calendar overloads in ResultSet, so the driver's
      // default time zone handling applies.
      resultSet.updateDate(columnLabel, x);
   }

   @Override
   public void updateDate(int columnIndex, Date x) throws SQLException
   {
      checkValid();
      resultSet.updateDate(columnIndex, x);
   }

   @Override
   public void updateDouble(String columnLabel, double x) throws SQLException
   {
      checkValid();
      resultSet.updateDouble(columnLabel, x);
   }

   @Override
   public void updateDouble(int columnIndex, double x) throws SQLException
   {
      checkValid();
      resultSet.updateDouble(columnIndex, x);
   }

   @Override
   public void updateFloat(String columnLabel, float x) throws SQLException
   {
      checkValid();
      resultSet.updateFloat(columnLabel, x);
   }

   @Override
   public void updateFloat(int columnIndex, float x) throws SQLException
   {
      checkValid();
      resultSet.updateFloat(columnIndex, x);
   }

   @Override
   public void updateInt(String columnLabel, int x) throws SQLException
   {
      checkValid();
      resultSet.updateInt(columnLabel, x);
   }

   @Override
   public void updateInt(int columnIndex, int x) throws SQLException
   {
      checkValid();
      resultSet.updateInt(columnIndex, x);
   }

   @Override
   public void updateLong(String columnLabel, long x) throws SQLException
   {
      checkValid();
      resultSet.updateLong(columnLabel, x);
   }

   @Override
   public void updateLong(int columnIndex, long x) throws SQLException
   {
      checkValid();
      resultSet.updateLong(columnIndex, x);
   }

   @Override
   public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
   {
      checkValid();
      resultSet.updateNCharacterStream(columnLabel, x);
   }

   @Override
   public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
   {
      checkValid();
      resultSet.updateNCharacterStream(columnIndex, x);
   }

   @Override
   public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateNCharacterStream(columnLabel, x, length);
   }

   @Override
   public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateNCharacterStream(columnIndex, x, length);
   }

   @Override
   public void updateNClob(String columnLabel, Reader x) throws SQLException
   {
      checkValid();
      resultSet.updateNClob(columnLabel, x);
   }

   @Override
   public void updateNClob(String columnLabel, NClob x) throws SQLException
   {
      checkValid();
      resultSet.updateNClob(columnLabel, x);
   }

   @Override
   public void updateNClob(int columnIndex, Reader x) throws SQLException
   {
      checkValid();
      resultSet.updateNClob(columnIndex, x);
   }

   @Override
   public void updateNClob(int columnIndex, NClob x) throws SQLException
   {
      checkValid();
      resultSet.updateNClob(columnIndex, x);
   }

   @Override
   public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateNClob(columnLabel, x, length);
   }

   @Override
   public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
   {
      checkValid();
      resultSet.updateNClob(columnIndex, x, length);
   }

   @Override
   public void updateNString(String columnLabel, String x) throws SQLException
   {
      checkValid();
      resultSet.updateNString(columnLabel, x);
   }

   @Override
   public void updateNString(int columnIndex, String x) throws SQLException
   {
      checkValid();
      resultSet.updateNString(columnIndex, x);
   }

   @Override
   public void updateNull(String columnLabel) throws SQLException
   {
      checkValid();
      // This sets the column to SQL NULL in the row buffer. As with the other column updates,
      // nothing is written until updateRow or insertRow.
      resultSet.updateNull(columnLabel);
   }

   @Override
   public void updateNull(int columnIndex) throws SQLException
   {
      checkValid();
      resultSet.updateNull(columnIndex);
   }

   @Override
   public void updateObject(String columnLabel, Object x) throws SQLException
   {
      checkValid();
      resultSet.updateObject(columnLabel, x);
   }

   @Override
   public void updateObject(int columnIndex, Object x) throws SQLException
   {
      checkValid();
      resultSet.updateObject(columnIndex, x);
   }

   @Override
   public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
   {
      checkValid();
      // scaleOrLength is passed on unchanged. Per JDBC it is a scale for decimal values and a
      // length for streams and readers, so 2 keeps two fraction digits of a BigDecimal.
      resultSet.updateObject(columnLabel, x, scaleOrLength);
   }

   @Override
   public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
   {
      checkValid();
      resultSet.updateObject(columnIndex, x, scaleOrLength);
   }

   @Override
   public void updateRef(String columnLabel, Ref x) throws SQLException
   {
      checkValid();
      resultSet.updateRef(columnLabel, x);
   }

   @Override
   public void updateRef(int columnIndex, Ref x) throws SQLException
   {
      checkValid();
      resultSet.updateRef(columnIndex, x);
   }

   @Override
   public void updateRow() throws SQLException
   {
      // The check runs first, so a failing connection neither notifies the statement nor writes
      // the buffered changes.
      checkValid();
      // The notification comes before the physical write, so the statement has been notified even
      // if the driver then rejects the update.
      statement.transactionPossiblyOpened();
      resultSet.updateRow();
   }

   @Override
   public void updateRowId(String columnLabel, RowId x) throws SQLException
   {
      checkValid();
      resultSet.updateRowId(columnLabel, x);
   }

   @Override
   public void updateRowId(int columnIndex, RowId x) throws SQLException
   {
      checkValid();
      resultSet.updateRowId(columnIndex, x);
   }

   @Override
   public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
   {
      checkValid();
      resultSet.updateSQLXML(columnLabel, x);
   }

   @Override
   public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
   {
      checkValid();
      resultSet.updateSQLXML(columnIndex, x);
   }

   @Override
   public void updateShort(String columnLabel, short x) throws SQLException
   {
      checkValid();
      resultSet.updateShort(columnLabel, x);
   }

   @Override
   public void updateShort(int columnIndex, short x) throws SQLException
   {
      checkValid();
      resultSet.updateShort(columnIndex, x);
   }

   @Override
   public void updateString(String columnLabel, String x) throws SQLException
   {
      checkValid();
      // updateString and updateNString differ only in the driver method they reach. The wrapper
      // does not convert or check the value either way.
      resultSet.updateString(columnLabel, x);
   }

   @Override
   public void updateString(int columnIndex, String x) throws SQLException
   {
      checkValid();
      resultSet.updateString(columnIndex, x);
   }

   @Override
   public void updateTime(String columnLabel, Time x) throws SQLException
   {
      checkValid();
      resultSet.updateTime(columnLabel, x);
   }

   @Override
   public void updateTime(int columnIndex, Time x) throws SQLException
   {
      checkValid();
      resultSet.updateTime(columnIndex, x);
   }

   @Override
   public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
   {
      checkValid();
      // The Timestamp object is passed by reference. Any change the caller makes to it before
      // updateRow could be seen by the driver, depending on when the driver copies it.
      resultSet.updateTimestamp(columnLabel, x);
   }

   @Override
   public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
   {
      checkValid();
      resultSet.updateTimestamp(columnIndex, x);
   }

   @Override
   public boolean wasNull() throws SQLException
   {
      // This refers to the last column read on the physical result set. The wrapper itself makes
      // no other column reads between calls, so the answer matches the caller's last getter call
      // through this wrapper.
      checkValid();
      return resultSet.wasNull();
   }
}
