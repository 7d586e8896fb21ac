/*
 * Translates Oracle JDBC errors into the storage layer's exception types, reads sequence values
 * and increments, and copies stream data into BLOBs. handleSQLExceptionCarefully maps constraint
 * errors itself and passes every other error to handleSeriousSQLException, which always throws. On
 * the BLOB side, supportsTemporaryBlobs decides whether createBlob builds a session-duration
 * temporary BLOB, while updateBlobContent writes into the BLOB column of a row already selected.
 * The static ORACLE_DRIVER_FOUND flag is shared by these paths: once a LinkageError shows the
 * Oracle driver classes cannot be loaded, it is cleared and later calls skip the Oracle-specific
 * code.
 */
package de.dorrevia.mtext.docstore.storage.oracle;

import de.dorrevia.jdbc.pool.JdbcConnectionPoolConnection;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ConnectionLostException;
import de.dorrevia.mtext.docstore.storage.DeadlockDetectedException;
import de.dorrevia.mtext.docstore.storage.InvalidReferenceException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.SqlExecutionException;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.jdbc.OracleConnection;
import oracle.sql.BLOB;

public class OracleDatabase {
    /**
     * Starts true and is only ever set to false, after a LinkageError. Being static and atomic,
     * one failure disables the Oracle-specific BLOB path for every thread for the rest of the
     * class's lifetime.
     */
    private final static AtomicBoolean ORACLE_DRIVER_FOUND = new AtomicBoolean(true);


    /**
     * Returns the SQL state unchanged. A null state is treated as an unexplained failure and
     * raised as SqlExecutionException, so callers can compare the result without a null check.
     */
    protected static String checkSQLState(SQLException except)
        throws SeriousStorageException
    {
        String sqlState = except.getSQLState();

        if (sqlState == null) {
            throw new SqlExecutionException("Database failed because of unknown reason (SQL state is null).", except);
        }

        return sqlState;
    }


    /**
     * Only the vendor error code is checked, not the SQL state.
     */
    static boolean isRecordAlreadyExistsException(SQLException except) {
        // 1: "Unique constraint violated"
        return except.getErrorCode() == 1;
    }


    /**
     * Never returns normally. Code 1 and the two foreign-key codes get specific exceptions, and
     * any other code falls through to handleSeriousSQLException. For example, 2291 becomes
     * InvalidReferenceException, and 17002 ends as ConnectionLostException.
     */
    public static void handleSQLExceptionCarefully(SQLException except)
        throws NotAllowedException, SeriousStorageException
    {
        switch (except.getErrorCode()) {
            // 1: "Unique constraint violated"
            case 1:
                throw new RecordAlreadyExistsException(
                        "Record with the same primary key already exists.", except);

            // 2292: "Child record found", 2291: "Parent key not found"
            case 2291:
            case 2292:
                throw new InvalidReferenceException("Operation failed because of foreign key.", except);
        }

        handleSeriousSQLException(except);
    }

    /**
     * Classifies the error without throwing. Only code 1 is recognised, so the foreign-key codes
     * that handleSQLExceptionCarefully distinguishes are reported as UNKNOWN here.
     */
    public static CommonDatabase.SQLExceptionType getExceptionType(SQLException e) {
        if (isRecordAlreadyExistsException(e)) {
            return CommonDatabase.SQLExceptionType.RECORD_ALREADY_EXISTS;
        }

        return CommonDatabase.SQLExceptionType.UNKNOWN;
    }


    /**
     * Always throws. Code 8177 becomes DeadlockDetectedException, 17008 and 17002 become
     * ConnectionLostException, and anything else becomes a plain SeriousStorageException. Callers
     * that must return a value afterwards, such as getSequenceIncrement, need an unreachable
     * return.
     */
    public static void handleSeriousSQLException(SQLException except)
        throws SeriousStorageException
    {
        // Throws an appropriate exception instead of returning 
        switch (except.getErrorCode()) {
            case 8177:
                throw new DeadlockDetectedException(
                        "Deadlock detected/required data are locked by database engine.", except);

            case 17008:
            case 17002:
                throw new ConnectionLostException("Connection to database has been broken or lost.", except);
        }

        throw new SeriousStorageException("Database failed.", except);
    }


    /**
     * True only when the SQL state is HY010 and the vendor code is -99999 together; either one
     * alone gives false.
     */
    protected static boolean shouldRetryStatement(SQLException except) {
        String state = except.getSQLState();
        int err = except.getErrorCode();


        return "HY010".equals(state) && err == -99999;
    }


    /**
     * Each call advances the sequence through nextval. The prefix is concatenated directly in
     * front of the name, so it must carry its own separator: prefix "APP." with "DOC_SEQ" queries
     * APP.DOC_SEQ.nextval. SQLExceptions propagate unconverted, and nested finally blocks close
     * the result set and statement even when the empty-result exception is thrown.
     */
    @SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
    protected static long readSequenceValue(CommonDatabase database, String sequenceName)
        throws SQLException, SeriousStorageException
    {
        Statement statement = database.getJDBConnection().createStatement();
        try {
            ResultSet result = statement.executeQuery("select " +database.getDatabasePrefix() +sequenceName
                    +".nextval from DUAL ");

            try {
                if (result.next() == false) {
                    throw new SqlExecutionException("New unique ID generating failed.");
                }

                return result.getLong(1);
            }
            finally {
                result.close();
            }
            
        }
        finally {
            statement.close();
        }
    }



    /**
     * Reads INCREMENT_BY rather than advancing the sequence. USER_SEQUENCES lists only the current
     * user's sequences, so any schema part of the prefix is stripped before matching.
     * SQLExceptions are converted by handleSeriousSQLException.
     */
    @SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
    protected static long getSequenceIncrement(CommonDatabase database, String sequence)
        throws SqlExecutionException, SeriousStorageException
    {
        try {
            Statement statement = database.getJDBConnection().createStatement();
            try {
                // Oracle requires the name in upper case
                String prefix = database.getDatabasePrefix();
                String name;

                if (prefix == null) {
                    name = sequence;
                }
                else {
                    // Example: prefix "app.mt_" with sequence "doc_seq" finds the dot at 3, giving
                    // "mt_doc_seq", which is queried as "MT_DOC_SEQ". A prefix with no dot, or
                    // with a dot at position 0, is used whole.
                    int pos = prefix.indexOf(".");

                    if (pos > 0) {
                        name = prefix.substring(pos + 1) +sequence;
                    }
                    else {
                        name = prefix +sequence;
                    }
                }

                // USER_SEQUENCES does not contain owner and thus no prefix
                ResultSet result = statement.executeQuery("select INCREMENT_BY   from USER_SEQUENCES   where SEQUENCE_NAME = '" 
                        +name.toUpperCase() +"' ");

                try {
                    if (result.next() == false) {
                        // The message shows the full prefix, not the stripped name that was
                        // actually queried.
                        throw new SqlExecutionException("Increment of sequence '" 
                                +database.getDatabasePrefix() +sequence +"' could not be obtained.");
                    }

                    return result.getLong(1);
                }
                finally {
                    result.close();
                }
            }
            finally {
                statement.close();
            }
        }
        catch (SQLException except) {
            handleSeriousSQLException(except);
            return -1;    // just a dummy that should never be reached
        }
    }

    /**
     * Copies the input in chunks of bufferSize until read returns -1. Only the output is closed,
     * even on failure; the input stays open and belongs to the caller. bufferSize must be at least
     * 1, because with an empty buffer read returns 0 and the loop never ends.
     */
    static void writeBlobStream(InputStream input, OutputStream output, int bufferSize) throws SQLException, IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            int length = -1;

            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            } // while there are blob bytes
        } finally {
            output.close();
        }
    }

    /**
     * Once the flag is cleared, returns false without touching Oracle classes. A LinkageError from
     * resolving OracleConnection inside checkOracleConnection is caught here, clears the flag and
     * logs a level 3 message.
     */
    static boolean supportsTemporaryBlobs(Connection connection) throws SQLException {
        if (!ORACLE_DRIVER_FOUND.get()) {
            return false;
        }

        try {
            return checkOracleConnection(connection);
        } catch (LinkageError e) {
            ORACLE_DRIVER_FOUND.set(false);
            Debug.message("oracle.jdbc.OracleConnection is not visible in the M/TEXT " +
                    "classloader. Oracle specific BLOB handling will not be used", 3);
            return false;
        }
    }


    /**
     * Unwraps a pool connection only to test the driver class; the version is still read from the
     * metadata of the connection as passed. For example, major version 10 gives true and 9 gives
     * false.
     */
    protected static boolean checkOracleConnection(Connection connection) throws SQLException {
        Connection realConnection = connection;

        if (connection instanceof JdbcConnectionPoolConnection) {
            realConnection = ((JdbcConnectionPoolConnection) connection).getRealConnection();
        }

        if (!(realConnection instanceof OracleConnection)) {
            return false;
        }

        // Oracle specific BLOB handling is only used with driver major versions above 9
        return connection.getMetaData().getDriverMajorVersion() > 9;
    }

    /**
     * Returns null when temporary BLOBs are unsupported or input is null, so callers must handle
     * null. Otherwise it creates a session-duration temporary BLOB on the unwrapped connection,
     * fills it from input and returns it. The caller then owns it and can free it with
     * releaseBlob.
     */
    static BLOB createBlob(InputStream input, Connection connection, boolean supportsTemporaryBlobs) throws SQLException, IOException {
        if (supportsTemporaryBlobs && input != null) {
            Connection realConnection = connection;

            if (connection instanceof JdbcConnectionPoolConnection) {
                realConnection = ((JdbcConnectionPoolConnection) connection).getRealConnection();
            }

            BLOB blob = BLOB.createTemporary(realConnection, false, BLOB.DURATION_SESSION);
            // The flag makes the finally block free the temporary BLOB only when writing failed.
            // On success the BLOB is returned and must stay alive.
            boolean written = false;
            try {
                // JDBC BLOB positions start at 1, so this writes from the first byte.
                OutputStream output = blob.setBinaryStream(1);

                writeBlobStream(input, output, blob.getBufferSize());
                written = true;
            } finally {
                if (!written) {
                    releaseBlob(blob);
                }
            }
            return blob;
        } else {
            return null;
        }
    }

    /**
     * Runs the query, takes its first row and overwrites that row's BLOB column in place from
     * input. The column's Blob is returned. The buffer stays at the default unless the Blob is an
     * Oracle BLOB and its class can be loaded, in which case the driver's own buffer size is used.
     */
    static Blob updateBlobContent(InputStream input, PreparedStatement prepared, String blobColumnName) throws SQLException, SeriousStorageException, IOException {
        ResultSet resultSet = prepared.executeQuery();
        try {
            // NOTE
            //   There should only be one record as the parameters require a unique condition
            resultSet.next();
            Blob tmpBlob = resultSet.getBlob(blobColumnName);
            if (tmpBlob == null) {
                throw new SeriousStorageException("Column " +blobColumnName +" not found.");
            } else {
                // Default of 32768 bytes, used for non-Oracle Blobs or after the driver classes
                // proved unavailable.
                int bufferSize = 32 * 1024;

                if (ORACLE_DRIVER_FOUND.get()) {
                    try {
                        if (tmpBlob instanceof BLOB) {
                            bufferSize = ((BLOB) tmpBlob).getBufferSize();
                        }
                    } catch (LinkageError e) {
                        ORACLE_DRIVER_FOUND.set(false);
                        Debug.message("oracle.jdbc.OracleConnection is not visible in the M/TEXT " +
                                "classloader. Oracle specific BLOB handling will not be used", 3);
                    }
                }

                OutputStream output = tmpBlob.setBinaryStream(1);
                writeBlobStream(input, output, bufferSize);
                return tmpBlob;
            }
        } finally {
            resultSet.close();
        }
    }

    /**
     * Does nothing for null. Failures, including AbstractMethodError from older drivers, are only
     * logged, so it can be called from finally blocks without hiding an earlier exception.
     */
    static void releaseBlob(Blob blob) {
        if (blob != null) {
            try {
                blob.free();
            } catch (SQLException e) {
                Debug.message("Failed to release an Oracle BLOB \"" +e.getMessage() +"\"", 3);
            } catch (AbstractMethodError e) {
                // Drivers not compliant with JDBC 4.0 do not implement Blob.free()
                Debug.message("Failed to release an Oracle BLOB \"" +e.getMessage() +"\". "
                        +"Please use a JDBC 4.0 compliant driver.", 3);
            }
        }
    }
}
