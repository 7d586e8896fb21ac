package de.dorrevia.mtext.docstore.storage.oracle;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.docstore.storage.DatabaseConnection;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.TransactionIsolationLevel;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.zip.ZipException;

import javax.sql.DataSource;

import oracle.sql.BLOB;

/**
 * Oracle variant of the package store. Error handling, exception classification and sequence
 * access are passed on to the static OracleDatabase helpers.
 */
public class OraclePackageDatabase extends PowerfulPackageDatabase {

	/**
	 * Cached size of a package ID block. Zero or below means it has not been read yet.
	 */
	protected long reservedIDsNumber = 0;
	
	/**
	 * Defaults to true. setOptions or setUseTemporaryBlobs can turn temporary BLOBs off even where
	 * the connection supports them.
	 */
	private boolean mUseTemporaryBlobs = true;
	
	public OraclePackageDatabase(DataSource dataSource, ILogger log)
	{
		super(dataSource, log);
	}
	
	public OraclePackageDatabase(DatabaseConnection connection, ILogger log)
	{
		super(connection, log);	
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
		
		OracleDatabase.handleSQLExceptionCarefully(except);
	}
	
	/**
	 * Handles the given exception by logging it to error log and throwing a new serious exception.
	 */
	@Override
	public void handleSeriousSQLException(SQLException except, SQLExceptionType... suppressLogging)
	throws SeriousStorageException
	{
		logSqlException(except, suppressLogging);
		OracleDatabase.handleSeriousSQLException(except);
	}
	
	@Override
	protected SQLExceptionType getExceptionType(SQLException e)
	{
		return OracleDatabase.getExceptionType(e);
	}
	
	/**
	 * Returns the next available unique folder ID.
	 */
	@Override
	public long generateNewFolderId() throws SeriousStorageException
	{
		try {
			return OracleDatabase.readSequenceValue(this, "MXCSINSTFOLSEQ");
		} catch (SQLException except) {
			handleSeriousSQLException(except);
			return -1;
		}
	}
	
	@Override
	public long getNumberOfReservedIds() throws SeriousStorageException 
	{
		// Only a positive value counts as cached, so a non-positive increment is read again on the
		// next call.
		if (reservedIDsNumber <= 0)
		{
			try {
				reservedIDsNumber = OracleDatabase.getSequenceIncrement(this, "MXCSINSTPKGSEQ");
			} catch (SeriousStorageException e) {
				// If the increment cannot be read, 50 is assumed and cached, so this instance does
				// not query the sequence again.
				reservedIDsNumber = 50;
			}
		}
		
	    return reservedIDsNumber;
	}
	
	@Override
	public long reserveNewPackageIds() throws SeriousStorageException
	{
		// Returns the first ID of a number of available IDs. The models of this ID and
		// subsequent IDs are then available to be used.
		
		try {
			// Each call consumes a sequence value. The returned ID starts a block whose size is
			// getNumberOfReservedIds().
			return OracleDatabase.readSequenceValue(this, "MXCSINSTPKGSEQ");
		} catch (SQLException except) {
			handleSeriousSQLException(except);
			return -1;
		}
	}
		
	/**
	 * Generates a new version number for a package.
	 * To be precise, a version number for the active (live) version of a package is generated.
	 */
	@Override
	public long generateNewActivePackageVersionNr() throws SeriousStorageException
	{
		try {
			return OracleDatabase.readSequenceValue(this, "MXCSINSTFOLSEQ");
		} catch (SQLException e) {
			handleSeriousSQLException(e);
			return -1;
		}
	}

	/**
	 * Returns a reserved unique ID for a new package group instance.
	 */
	@Override
	public long getNextPackageGroupId() throws SeriousStorageException
	{
		try {
			return OracleDatabase.readSequenceValue(this, "MXCSINSTGRPSEQ");
		} catch (SQLException e) {
			handleSeriousSQLException(e);
			return -1;
		}
	}
	
	
	@Override
	@SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
	protected void storeContentDBSpecific(long packageId, InputStream input, Compression compress, int attemptNumber)	
	throws IOException, ZipException, SQLException, SeriousStorageException
	{
		Connection connection = getJDBConnection();
		// Both the option and the connection must allow temporary BLOBs. Otherwise the content is
		// written in a second step below.
		boolean supportsTemporaryBlobs = mUseTemporaryBlobs && OracleDatabase.supportsTemporaryBlobs(connection);
		BLOB blob = OracleDatabase.createBlob(input, connection, supportsTemporaryBlobs);

		PreparedStatement prepared;
		boolean commit;

		prepared = null;
		commit = false;
		startTransaction(TransactionIsolationLevel.COMMITTED_READ);
		try
		{
			StringBuilder stmt = new StringBuilder();
			stmt.append("insert into ");
			stmt.append(getEmptyString(attemptNumber));
			stmt.append(getDatabasePrefix());
			stmt.append("MXCSInstBlobs ");
			stmt.append("    (IPBIDENT, ");
			stmt.append("     IPBCOMPRESSION, ");
			stmt.append("     IPBDATA) ");
			// With no BLOB object the row gets an empty BLOB. When input is present, the second
			// step fills it.
			if (blob == null) {
				stmt.append("  values (?, ?, empty_blob()) ");
			}
			else {
				stmt.append("  values (?, ?, ?) ");
			}
			prepared = getJDBConnection().prepareStatement(stmt.toString());
				
			prepared.setLong(1, packageId);
			prepared.setInt(2, compress.getFlag());
			if (blob != null) {
				prepared.setBlob(3, blob);
			}
			
			int result = prepared.executeUpdate();
			// Any row count other than exactly one counts as failure. That, or any exception,
			// leaves commit false.
			if (result != 1) {
				throw new SeriousStorageException("Insertion of package content failed (" + result + " records updated).");
			}
			commit = true;
		}
		finally
		{
			// Released before the statement is closed and the transaction ends, on success and
			// failure alike.
			OracleDatabase.releaseBlob(blob);
			
			if (prepared != null) {
				prepared.close();
			}
			closeTransaction(commit);
		}
		
		
		/*
		 * If the Blob is not a temporary Blob, we must now write the
		 * short package content into the Blob table. Otherwise the
		 * Blob would be NULL as it is still empty.
		 */
		if (input != null && !supportsTemporaryBlobs)
		{
			commit = false;
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			prepared = null;
			Blob updateBlob = null;
			try
			{
				// Runs in its own transaction after the insert has been committed. The row is
				// locked with for update so its BLOB can be written in place.
				prepared = connection.prepareStatement("select IPBIDENT,     IPBDATA  from " + getDatabasePrefix() + "MXCSInstBlobs where IPBIDENT = ? for update ");
				prepared.setLong(1, packageId);
				updateBlob = OracleDatabase.updateBlobContent(input, prepared, "IPBDATA");
				
				commit = true;
			}
			finally
			{
				OracleDatabase.releaseBlob(updateBlob);
				if (prepared != null) {
					prepared.close();
				}
				closeTransaction(commit);
			}
		}
	}
	
	@Override
	protected boolean shouldRetryStatement(SQLException sqle)
	{
		return OracleDatabase.shouldRetryStatement(sqle);
	}

	@Override
	public void setOptions(DatabaseOptions options)
	{
		mUseTemporaryBlobs = options.isUseTemporaryBlobs();
	}
	
	void setUseTemporaryBlobs(boolean b)
	{
		mUseTemporaryBlobs = b;
	}
}
