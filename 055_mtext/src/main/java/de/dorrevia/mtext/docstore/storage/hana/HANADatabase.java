package de.dorrevia.mtext.docstore.storage.hana;

import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ConnectionLostException;
import de.dorrevia.mtext.docstore.storage.DeadlockDetectedException;
import de.dorrevia.mtext.docstore.storage.InvalidReferenceException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.SqlExecutionException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransactionRollbackException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;

/**
 * Contains common functionality for HANA database access.
 */
public class HANADatabase {

    /**
     * This method reads new unique sequence value from sequence in the HANA database.
     * @param database the database object to use
     * @param sequenceName the used sequence name, should not be equal to null
     * @return the next unique value fetched from the sequence
     * @throws SQLException in case of any readable SQL error
     * @throws SeriousStorageException in case of error
     */
    @SuppressFBWarnings("SECSQLIJDBC")
    protected static long readSequenceValue(CommonDatabase database, String sequenceName) throws SQLException, SeriousStorageException {
        // Opens a plain Statement because the sequence name is concatenated into the SQL and
        // cannot be bound as a parameter. The nested finally blocks close the result set before
        // the statement, even when an exception is thrown.
        Statement statement = database.getJDBConnection().createStatement();
        try {
            // DUMMY is HANA's one-row table, so this yields exactly one next value. The prefix and
            // name are pasted in unquoted and must together form a valid sequence reference.
            ResultSet result = statement.executeQuery("select " + database.getDatabasePrefix() + sequenceName + ".nextval from DUMMY");
            try {
                // No row means no value was produced; this is reported as SqlExecutionException
                // rather than returning a default.
                if (result.next())
                    return result.getLong(1);
                else
                    throw new SqlExecutionException("New unique ID generating failed.");
            } finally {
                result.close();
            }
        } finally {
            statement.close();
        }
    }

    /**
     * This method reads 'INCREMENT_BY' parameter of sequence in the HANA database.
     * @param database the database object to use
     * @param sequenceName the used sequence name, should not be equal to null
     * @return the increment of the sequence
     * @throws SQLException in case of any readable SQL error
     * @throws SeriousStorageException in case of error
     */
    protected static int readSequenceIncrement(CommonDatabase database, String sequenceName) throws SQLException, SeriousStorageException {

        // Normalises the configured schema for comparison with the catalog: an empty string counts
        // as no schema, and one pair of surrounding double quotes is stripped, e.g. "\"DOCS\""
        // becomes DOCS. A bare "\"\"" (length 2) is left unchanged.
        String schema = database.getDatabaseSchema();
        if (schema != null) {
            if (schema.length() <= 0)
                schema = null;
            else if ((schema.length() > 2) && schema.startsWith("\"") && schema.endsWith("\""))
                schema = schema.substring(1, schema.length() - 1);
        }

        // Without a schema the lookup matches a sequence of that name in any schema, and only the
        // first returned row is used.
        String command = (schema == null) ? "select INCREMENT_BY from SEQUENCES where UPPER(SEQUENCE_NAME) = ? " : "select INCREMENT_BY from SEQUENCES where UPPER(SEQUENCE_NAME) = ? and UPPER(SCHEMA_NAME) = ? ";
        PreparedStatement statement = database.getJDBConnection().prepareStatement(command);

        try {

            // Both sides are upper-cased, so sequence and schema names match regardless of case.
            statement.setString(1, sequenceName.toUpperCase());
            if (schema != null)
                statement.setString(2, schema.toUpperCase());

            ResultSet result = statement.executeQuery();
            try {
                // A missing sequence row is an error, never an increment of 0.
                if (result.next())
                    return result.getInt(1);
                else
                    throw new SqlExecutionException("Failed to obtain sequence '" + sequenceName + "' increment.");
            } finally {
                result.close();
            }
        } finally {
            statement.close();
        }
    }

    /**
     * Only error code 301 counts as a duplicate key; every other code returns false.
     */
    protected static boolean isRecordAlreadyExistsException(SQLException except) {
        // 301 - unique constraint violated
        int code = except.getErrorCode();
        return (code == 301);
    }

    /**
     * HANA statements are never retried; every caller gets false.
     */
    protected static boolean shouldRetryStatement(SQLException except) {
        return false;
    }

    /**
     * Never returns normally. Constraint codes are checked first, so a duplicate key (301) or a
     * foreign-key violation (461/462) raises its own exception before the generic classification.
     */
    protected static void handleSQLExceptionCarefully(SQLException except) throws NotAllowedException, SeriousStorageException {

        int code = except.getErrorCode();
        if (code == 301)
            throw new RecordAlreadyExistsException("Record with the same primary key already exists.", except);

        // 461, 462 - foreign key constraint violated
        if ((code == 0x000001CD) || (code == 0x000001CE))
            throw new InvalidReferenceException("Operation failed because of foreign key.", except);

        handleSeriousSQLException(except);
    }

    /**
     * Always throws. Connection loss is checked before transaction rollback, and anything else
     * becomes a plain SeriousStorageException.
     */
    protected static void handleSeriousSQLException(SQLException except) throws SeriousStorageException {
        if ((except instanceof SQLTransientConnectionException) || (except instanceof SQLNonTransientConnectionException))
            throw new ConnectionLostException("Connection to database has been broken or lost.", except);

        if (except instanceof SQLTransactionRollbackException)
            throw new DeadlockDetectedException("Deadlock detected/required data locked by database engine.", except);

        throw new SeriousStorageException("Database failed.", except);
    }

    /**
     * Only duplicate-key errors are told apart; every other exception is UNKNOWN.
     */
    protected static CommonDatabase.SQLExceptionType getExceptionType(SQLException except) {

        if (isRecordAlreadyExistsException(except))
            return CommonDatabase.SQLExceptionType.RECORD_ALREADY_EXISTS;

        return CommonDatabase.SQLExceptionType.UNKNOWN;
    }
}
