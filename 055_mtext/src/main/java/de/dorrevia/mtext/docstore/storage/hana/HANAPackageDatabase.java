/*
 * Provides the HANA side of package storage: package, folder, group and version numbers are drawn
 * from database sequences, and package content is inserted as a BLOB. SQL errors are logged and
 * then mapped to storage exceptions by the static helpers in HANADatabase. The increment of the
 * package sequence is read once and cached in mReservedIDsNumber, so callers can tell how many IDs
 * one reservation spans.
 */
package de.dorrevia.mtext.docstore.storage.hana;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.DatabaseConnection;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * An implementation of the package database interface for HANA databases.
 */
public class HANAPackageDatabase extends PowerfulPackageDatabase implements PackageDatabase {

    // contains cached value of package reserved IDs number (less then 0 if not fetched yet, greater then 0 otherwise)
    protected int mReservedIDsNumber = -1;

    protected HANAPackageDatabase(DataSource dataSource, ILogger log) {
        super(dataSource, log);
    }

    /**
     * Used when a document database opens its package database, so both work over the same
     * connection.
     */
    protected HANAPackageDatabase(DatabaseConnection connection, ILogger log) {
        super(connection, log);
    }

    /**
     * On an SQL error the handler logs and throws, so defaultValue is only there to satisfy the
     * compiler.
     */
    protected long readSequenceValue(String sequenceName, long defaultValue) throws SeriousStorageException {
        try {
            return HANADatabase.readSequenceValue(this, sequenceName);
        } catch (SQLException except) {
            handleSeriousSQLException(except);
            return defaultValue;
        }
    }

    @Override
    public long generateNewFolderId() throws SeriousStorageException {
        return readSequenceValue("MXCSINSTFOLSEQ", -1);
    }

    @Override
    public long reserveNewPackageIds() throws SeriousStorageException {
        return readSequenceValue("MXCSINSTPKGSEQ", -1);
    }

    @Override
    public long generateNewActivePackageVersionNr() throws SeriousStorageException {
        // Draws from MXCSINSTFOLSEQ, the same sequence as generateNewFolderId, so version numbers
        // and folder IDs come from one shared series of values.
        return readSequenceValue("MXCSINSTFOLSEQ", -1);
    }

    @Override
    public long getNextPackageGroupId() throws SeriousStorageException {

        return readSequenceValue("MXCSINSTGRPSEQ", -1);
    }

    @Override
    public long getNumberOfReservedIds() throws SeriousStorageException {

        try {
            // Cached only once the value is positive; a zero or negative INCREMENT_BY is looked up
            // again on every call.
            if (mReservedIDsNumber <= 0)
                mReservedIDsNumber = HANADatabase.readSequenceIncrement(this, "MXCSINSTPKGSEQ");
        } catch (SQLException except) {
            handleSeriousSQLException(except);
        }

        return mReservedIDsNumber;
    }

    @Override
    protected boolean shouldRetryStatement(SQLException except) {
        return HANADatabase.shouldRetryStatement(except);
    }

    @Override
    public void handleSeriousSQLException(SQLException except, SQLExceptionType... suppressLogging) throws SeriousStorageException {
        // Every path throws: connection exceptions become ConnectionLostException, rollback
        // exceptions become DeadlockDetectedException, and all others become
        // SeriousStorageException.
        logSqlException(except, suppressLogging);
        HANADatabase.handleSeriousSQLException(except);
    }

    @Override
    public void handleSQLExceptionCarefully(SQLException except, SQLExceptionType... suppressLogging) throws NotAllowedException, SeriousStorageException {
        logSqlException(except, suppressLogging);
        // Error code 301 becomes RecordAlreadyExistsException, 461 and 462 become
        // InvalidReferenceException, and any other error is handled as serious.
        HANADatabase.handleSQLExceptionCarefully(except);
    }

    @Override
    protected CommonDatabase.SQLExceptionType getExceptionType(SQLException except) {
        return HANADatabase.getExceptionType(except);
    }

    @Override
    @SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
    protected void storeContentDBSpecific(long packageId, InputStream input, Compression compress, int attemptNumber) throws IOException, ZipException, SQLException, SeriousStorageException {

        PreparedStatement prepared = getJDBConnection().prepareStatement("insert into " + getEmptyString(attemptNumber) + getDatabasePrefix() + "MXCSINSTBLOBS     " +
                "(IPBIDENT,      IPBCOMPRESSION,      IPBDATA)   " +
                "values (?, ?, ?) ");
        try {

            prepared.setLong(1, packageId);
            prepared.setInt(2, compress.getFlag());
            // A null stream stores a BLOB NULL; otherwise the driver gets the length that
            // input.available() reports now.
            if (input == null)
                prepared.setNull(3, Types.BLOB);
            else
                prepared.setBinaryStream(3, input, input.available());

            int result = prepared.executeUpdate();
            // Anything other than exactly one inserted row is raised as a storage failure, and the
            // statement is closed in the finally block either way.
            if (result != 1)
                throw new SeriousStorageException("Insertion of package content failed (" + result + " records updated).");
        } finally {
            prepared.close();
        }
    }
}
