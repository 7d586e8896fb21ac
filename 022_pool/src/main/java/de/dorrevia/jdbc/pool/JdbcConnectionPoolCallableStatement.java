/*
 * Wraps a driver CallableStatement for the pool so that a closed statement can go back into a
 * prepared statement cache and be handed out again instead of being closed on the driver. Each
 * out-parameter registration, output-parameter getter and name-based setter first calls checkValid
 * and then forwards to the held driver statement unchanged, so a wrapper marked invalid refuses
 * every such call with an SQLException. close chooses between two paths. With no cache, or a cache
 * of capacity zero or less, it closes the statement for real and drops its references; otherwise
 * it clears the parameters, stamps the close time, marks itself invalid and inserts itself into
 * the cache. reuseCallableStatement undoes that cached state by marking the wrapper valid with a
 * zero timestamp and rebinding it to a pool connection, so it has to run before a cached instance
 * is used again.
 */
package de.dorrevia.jdbc.pool;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Setters by index and statement execution are not declared here and are inherited from
 * JdbcConnectionPoolPreparedStatement; this class adds the CallableStatement methods and replaces
 * close so the instance can be recycled.
 */
public class JdbcConnectionPoolCallableStatement extends JdbcConnectionPoolPreparedStatement implements CallableStatement {

    /**
     * Driver statement that every forwarding method calls; closeCallableStatement sets it to null,
     * and from then on checkValid stops forwarding calls before they reach it.
     */
    private CallableStatement callableStatement;
    /**
     * Gate read by checkValid: true after construction or reuseCallableStatement, false once close
     * has put the wrapper into the cache or closeCallableStatement has run.
     */
    private boolean isValid;

    /**
     * Cache that close returns this wrapper to; a null cache or a capacity of zero or less makes
     * close shut the driver statement instead.
     */
    private PreparedStatementCache preparedStatementCache;
    /**
     * Optional log target; when null, close returns the wrapper to the cache without writing a
     * message.
     */
    private PrintWriter logWriter;

    /**
     * Milliseconds from System.currentTimeMillis at the last return to the cache, or 0 while the
     * wrapper is in use after construction or reuse.
     */
    private long lastCloseTimestamp;

    /**
     * Passes the same arguments to the parent, then keeps its own reference to the driver
     * statement typed as CallableStatement, so the callable-only methods can reach it without a
     * cast.
     */
    JdbcConnectionPoolCallableStatement(JdbcConnectionPoolConnection poolConnection, CallableStatement callableStatement,
                                        String sql, PreparedStatementCache preparedStatementCache, PrintWriter logWriter) {
        super(poolConnection, callableStatement, sql, preparedStatementCache, logWriter);
        this.callableStatement = callableStatement;
        // Sets the starting state of valid with a zero timestamp; the same method later revives
        // the wrapper when the cache hands it out again.
        reuseCallableStatement(poolConnection);
        this.preparedStatementCache = preparedStatementCache;
        this.logWriter = logWriter;
    }

    /**
     * Puts a cached wrapper back into service: the timestamp goes back to 0, isValid becomes true
     * so checkValid passes again, and the new connection goes to the parent through
     * updatePoolConnection. The driver statement, cache and log writer are left as they are, so
     * this is meant for a wrapper that went through the caching branch of close, which keeps them.
     */
    void reuseCallableStatement(JdbcConnectionPoolConnection poolConnection) {
        this.lastCloseTimestamp = 0;
        this.isValid = true;
        updatePoolConnection(poolConnection);
    }

    /**
     * Out-parameter registrations go straight to the driver statement; in JDBC they must come
     * before execution, and sqlType is a java.sql.Types code.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        checkValid();
        callableStatement.registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        checkValid();
        callableStatement.registerOutParameter(parameterIndex, sqlType, scale);
    }

    /**
     * Reports on the most recent output-parameter read made on the driver statement, so it is only
     * meaningful right after one of the getters below.
     */
    @Override
    public boolean wasNull() throws SQLException {
        checkValid();
        return callableStatement.wasNull();
    }

    /**
     * Getters by index and by name all follow one pattern: the validity check, then the driver's
     * value returned as is, with no conversion or caching in the wrapper.
     */
    @Override
    public String getString(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getString(parameterIndex);
    }

    @Override
    public String getString(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getString(parameterName);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getBoolean(parameterIndex);
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getBoolean(parameterName);
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getByte(parameterIndex);
    }

    @Override
    public byte getByte(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getByte(parameterName);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getShort(parameterIndex);
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getShort(parameterName);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getInt(parameterIndex);
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getInt(parameterName);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getLong(parameterIndex);
    }

    @Override
    public long getLong(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getLong(parameterName);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getFloat(parameterIndex);
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getFloat(parameterName);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getDouble(parameterIndex);
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getDouble(parameterName);
    }

    /**
     * The scale-taking variant is forwarded too, leaving any rounding to the driver.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        checkValid();
        return callableStatement.getBigDecimal(parameterIndex, scale);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getBytes(parameterIndex);
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getBytes(parameterName);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getDate(parameterIndex);
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getDate(parameterName);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getTime(parameterIndex);
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getTime(parameterName);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getTimestamp(parameterIndex);
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getTimestamp(parameterName);
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getObject(parameterIndex);
    }

    @Override
    public Object getObject(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getObject(parameterName);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getBigDecimal(parameterIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getBigDecimal(parameterName);
    }

    /**
     * The type map is passed through exactly as the caller gave it; the wrapper does not inspect
     * it.
     */
    @Override
    public Object getObject(int parameterIndex, Map map) throws SQLException {
        checkValid();
        return callableStatement.getObject(parameterIndex, map);
    }

    @Override
    public Object getObject(String parameterName, Map map) throws SQLException {
        checkValid();
        return callableStatement.getObject(parameterName, map);
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getRef(parameterIndex);
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getRef(parameterName);
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getBlob(parameterIndex);
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getBlob(parameterName);
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getClob(parameterIndex);
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getClob(parameterName);
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getArray(parameterIndex);
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getArray(parameterName);
    }

    /**
     * Calendar variants hand cal to the driver, which uses that calendar's time zone to build the
     * returned value.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        checkValid();
        return callableStatement.getDate(parameterIndex, cal);
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        checkValid();
        return callableStatement.getDate(parameterName, cal);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        checkValid();
        return callableStatement.getTime(parameterIndex, cal);
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        checkValid();
        return callableStatement.getTime(parameterName, cal);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        checkValid();
        return callableStatement.getTimestamp(parameterIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        checkValid();
        return callableStatement.getTimestamp(parameterName, cal);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        checkValid();
        callableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        checkValid();
        callableStatement.registerOutParameter(parameterName, sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        checkValid();
        callableStatement.registerOutParameter(parameterName, sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        checkValid();
        callableStatement.registerOutParameter(parameterName, sqlType, typeName);
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getURL(parameterIndex);
    }

    @Override
    public URL getURL(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getURL(parameterName);
    }

    /**
     * Name-based setters start here; like the getters they check validity and forward, and the
     * values they set are the ones clearParameters discards when close returns the wrapper to the
     * cache.
     */
    @Override
    public void setURL(String parameterName, URL val) throws SQLException {
        checkValid();
        callableStatement.setURL(parameterName, val);
    }

    /**
     * sqlType is a java.sql.Types code; the typeName overload below also passes a type name, used
     * for user-defined and REF types.
     */
    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        checkValid();
        callableStatement.setNull(parameterName, sqlType);
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        checkValid();
        callableStatement.setNull(parameterName, sqlType, typeName);
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        checkValid();
        callableStatement.setBoolean(parameterName, x);
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        checkValid();
        callableStatement.setByte(parameterName, x);
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        checkValid();
        callableStatement.setShort(parameterName, x);
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        checkValid();
        callableStatement.setInt(parameterName, x);
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        checkValid();
        callableStatement.setLong(parameterName, x);
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        checkValid();
        callableStatement.setFloat(parameterName, x);
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        checkValid();
        callableStatement.setDouble(parameterName, x);
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        checkValid();
        callableStatement.setBigDecimal(parameterName, x);
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException {
        checkValid();
        callableStatement.setString(parameterName, x);
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        checkValid();
        callableStatement.setBytes(parameterName, x);
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        checkValid();
        callableStatement.setDate(parameterName, x);
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        checkValid();
        callableStatement.setTime(parameterName, x);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        checkValid();
        callableStatement.setTimestamp(parameterName, x);
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        checkValid();
        callableStatement.setDate(parameterName, x, cal);
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        checkValid();
        callableStatement.setTime(parameterName, x, cal);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        checkValid();
        callableStatement.setTimestamp(parameterName, x, cal);
    }

    /**
     * Overloads with an int length forward the length unchanged; the long-length and no-length
     * overloads further down do the same.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        checkValid();
        callableStatement.setAsciiStream(parameterName, x, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        checkValid();
        callableStatement.setBinaryStream(parameterName, x, length);
    }

    /**
     * With no target type the driver picks the SQL type from the Java class of x; the two
     * overloads below pass targetSqlType and scale through unchanged.
     */
    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        checkValid();
        callableStatement.setObject(parameterName, x);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        checkValid();
        callableStatement.setObject(parameterName, x, targetSqlType);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        checkValid();
        callableStatement.setObject(parameterName, x, targetSqlType, scale);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        checkValid();
        callableStatement.setCharacterStream(parameterName, reader, length);
    }

    /**
     * Closing twice without reuse in between throws, because the first close leaves isValid false
     * and checkValid runs first. Example: a cache of capacity 0 takes the first branch and closes
     * the driver statement; a capacity of 10 takes the second, so the driver statement stays open
     * and this same object waits in the cache.
     */
    @Override
    public void close() throws SQLException {
        checkValid();

        // Caching only happens when a cache exists with room for at least one entry; otherwise the
        // statement is closed for good.
        if (preparedStatementCache == null || preparedStatementCache.getCapacity() <= 0) {
            closeCallableStatement();
        }
        else {
            // Parameters are cleared while the wrapper is still marked valid, so the next user of
            // the cached statement starts with no values left over from this one.
            clearParameters();
            // Records when the wrapper entered the cache; read back through getLastCloseTimestamp.
            lastCloseTimestamp = System.currentTimeMillis();
            // Marking invalid before the insert means a caller who keeps this reference after
            // close gets an SQLException from checkValid instead of reaching a driver statement
            // that now belongs to the cache.
            isValid = false;
            if (logWriter != null) {
                logWriter.println("Returning callable statement for '" + getSQL() + "' to prepared statement cache.");
            }
            // The cache receives this wrapper itself, not the driver statement, so
            // reuseCallableStatement must run on it before it is handed out again.
            preparedStatementCache.insert(this);
        }
    }

    /**
     * Typed getters forward the requested class and return whatever the driver produces for it.
     */
    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        checkValid();
        return callableStatement.getObject(parameterIndex, type);
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        checkValid();
        return callableStatement.getObject(parameterName, type);
    }

    /**
     * Setters that take a Reader or InputStream forward the stream object itself; the wrapper
     * neither reads it nor closes it.
     */
    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        checkValid();
        callableStatement.setNClob(parameterName, reader);
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        checkValid();
        callableStatement.setNClob(parameterName, reader, length);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        checkValid();
        callableStatement.setBlob(parameterName, inputStream);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        checkValid();
        callableStatement.setBlob(parameterName, inputStream, length);
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException {
        checkValid();
        callableStatement.setClob(parameterName, reader);
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        checkValid();
        callableStatement.setClob(parameterName, reader, length);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        checkValid();
        callableStatement.setNCharacterStream(parameterName, value);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        checkValid();
        callableStatement.setNCharacterStream(parameterName, value, length);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        checkValid();
        callableStatement.setCharacterStream(parameterName, reader);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        checkValid();
        callableStatement.setCharacterStream(parameterName, reader, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        checkValid();
        callableStatement.setBinaryStream(parameterName, x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        checkValid();
        callableStatement.setBinaryStream(parameterName, x, length);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        checkValid();
        callableStatement.setAsciiStream(parameterName, x);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        checkValid();
        callableStatement.setAsciiStream(parameterName, x, length);
    }

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        checkValid();
        callableStatement.setClob(parameterName, x);
    }

    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        checkValid();
        callableStatement.setBlob(parameterName, x);
    }

    /**
     * Stream getters return the driver's Reader directly, so later reads on it do not pass through
     * checkValid.
     */
    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getCharacterStream(parameterName);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getNCharacterStream(parameterName);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getNCharacterStream(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getNString(parameterName);
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getNString(parameterIndex);
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getSQLXML(parameterName);
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getSQLXML(parameterIndex);
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        checkValid();
        callableStatement.setSQLXML(parameterName, xmlObject);
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getNClob(parameterName);
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getNClob(parameterIndex);
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        checkValid();
        callableStatement.setNClob(parameterName, value);
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException {
        checkValid();
        callableStatement.setNString(parameterName, value);
    }

    /**
     * RowId setter and getters follow the same check-and-forward pattern and end the
     * CallableStatement methods declared here.
     */
    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        checkValid();
        callableStatement.setRowId(parameterName, x);
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        checkValid();
        return callableStatement.getRowId(parameterName);
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        checkValid();
        return callableStatement.getRowId(parameterIndex);
    }

    /**
     * Overrides the parent accessor so callers typed as the parent get this class's timestamp: 0
     * while in use, the close time in milliseconds while cached.
     */
    @Override
    long getLastCloseTimestamp() {
        return lastCloseTimestamp;
    }

    /**
     * Closes for real and is the path close takes when caching is off. super.close runs first, and
     * only after it returns are the wrapper marked invalid and the driver statement, cache and log
     * writer references dropped. An SQLException from super.close therefore leaves every field as
     * it was, including isValid.
     */
    void closeCallableStatement() throws SQLException {
        super.close();
        isValid = false;
        callableStatement = null;
        preparedStatementCache = null;
        logWriter = null;
    }

    /**
     * Guard run first by each forwarding method and by close; the exception carries only this
     * fixed message and no SQL state or vendor code.
     */
    private void checkValid() throws SQLException {
        if (!isValid) {
            throw new SQLException("Callable statement is invalid!");
        }
    }

}
