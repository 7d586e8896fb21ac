/*
 * Stores package data in PostgreSQL: it draws IDs for folders, packages, active versions and
 * package groups from database sequences, translates SQL errors into storage exceptions, and
 * inserts package content into the prefixed MXCSINSTBLOBS table. Sequence reads and error mapping
 * go through the static helpers in PostgreSQLDatabase, and each handle method logs before calling
 * a helper that always throws.
 */
package de.dorrevia.mtext.docstore.storage.postgresql;

import de.dorrevia.mtext.docstore.model.Compression;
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

public class PostgreSQLPackageDatabase extends PowerfulPackageDatabase implements PackageDatabase {
	
	/**
	 * Cached increment of MXCSINSTPKGSEQ; 0 or less means it has not been read yet.
	 */
	protected int mReservedIDsNumber = -1;
	        
	public PostgreSQLPackageDatabase(DatabaseConnection connection, ILogger log)
	{
		super(connection, log);	
	}

	public PostgreSQLPackageDatabase(DataSource dataSource, ILogger log)
	{
		super(dataSource, log);	
	}
	
	@Override
	protected boolean shouldRetryStatement(SQLException e)
	{
		// Only SQLState HY010 leads to a retry.
		return PostgreSQLDatabase.shouldRetryStatement(e);
	}
	
	/**
	 * Handles the given exception by logging it to error log and throwing a new serious exception.
	 */
	@Override
	public void handleSeriousSQLException(SQLException except, SQLExceptionType... suppressLogging)
	throws SeriousStorageException
	{
		logSqlException(except, suppressLogging);
	
		// Class 08 states become ConnectionLostException, class 40 DeadlockDetectedException, all
		// others SeriousStorageException.
		PostgreSQLDatabase.handleSeriousSQLException(except);
	}
	
	/**
	 * Handles the given DB exception depending on the error code.
	 * This method throws data access exceptions only.
	 */
	@Override
	public void handleSQLExceptionCarefully(SQLException except, SQLExceptionType... suppressLogging)
	throws NotAllowedException, SeriousStorageException
	{
		logSqlException(except, suppressLogging);
		
		// 23503 and 23505 get their own exceptions; other states fall through to the serious
		// handling.
		PostgreSQLDatabase.handleSQLExceptionCarefully(except);
	}
	
	@Override
	protected SQLExceptionType getExceptionType(SQLException e)
	{
		return PostgreSQLDatabase.getExceptionType(e);
	}
	
	/**
	 * Returns the maximum number of reserved unique IDs.
	 */
	@Override
	public long getNumberOfReservedIds() throws SeriousStorageException
	{
		try
		{
			// Read once per instance; the handler below always throws, so a failed read never
			// returns.
			if (mReservedIDsNumber <= 0) {
				 mReservedIDsNumber = PostgreSQLDatabase.readSequenceIncrement(this, "MXCSINSTPKGSEQ");
			}
		}
		catch (SQLException e)
		{
			handleSeriousSQLException(e);
		}
		return mReservedIDsNumber;
	}
	
	protected long readSequenceValue(String sequenceName, long defaultValue) throws SeriousStorageException
	{
		try
		{
			// Runs nextval on the prefixed sequence, consuming one value per call.
			return PostgreSQLDatabase.readSequenceValue(this, sequenceName);
		}
		catch (SQLException e)
		{
			handleSeriousSQLException(e);
			// Reached only if the handler returns, which the shown handler never does.
			return defaultValue;
		}
	}
	
	@Override
	public long generateNewFolderId() throws SeriousStorageException
	{
		// Shares MXCSINSTFOLSEQ with the active version numbers below, so folder IDs and version
		// numbers come from one counter.
		return readSequenceValue("MXCSINSTFOLSEQ", -1);
	}
	
	@Override
	public long reserveNewPackageIds() throws SeriousStorageException
	{
		// Successive calls differ by the sequence increment returned by getNumberOfReservedIds,
		// e.g. 1 then 51 for an increment of 50.
		return readSequenceValue("MXCSINSTPKGSEQ", -1);
	}
	
	@Override
	public long generateNewActivePackageVersionNr() throws SeriousStorageException
	{
		return readSequenceValue("MXCSINSTFOLSEQ", -1);
	}

	@Override
    public long getNextPackageGroupId() throws SeriousStorageException {
		return readSequenceValue("MXCSINSTGRPSEQ", -1);
    }
		
	
	@Override
    @SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
	protected void storeContentDBSpecific(long packageId, InputStream input, Compression compress, int attemptNumber)	
	throws IOException, ZipException, SQLException, SeriousStorageException
	{
		// Only the table name is concatenated; all values are bound as parameters.
		PreparedStatement prepared = getJDBConnection().prepareStatement(
				"insert into " + getEmptyString(attemptNumber) + getDatabasePrefix() + "MXCSINSTBLOBS "
				+ "    (IPBIDENT, "
				+ "     IPBCOMPRESSION, "
				+ "     IPBDATA) "
				+ "  values (?, ?, ?) "
		);
		try
		{
			prepared.setLong(1, packageId);
			prepared.setInt(2, compress.getFlag());
			if (input == null) {
				// A missing stream stores SQL NULL as the content.
				prepared.setNull(3, Types.BINARY);
			}
			else {
				// The length sent is input.available(), so the stream must report its full
				// remaining size here.
				prepared.setBinaryStream(3, input, input.available());
			}
							
			int result = prepared.executeUpdate();
			// Exactly one inserted row counts as success; any other count becomes a
			// SeriousStorageException.
			if (result != 1) {
				throw new SeriousStorageException("Insertion of package content failed (" + result + " records updated).");
			}
		}
		finally
		{
			// Closed in finally so the statement is released even when binding or the insert
			// fails.
			prepared.close();
		}
	}
	
}
