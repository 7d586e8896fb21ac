/*
 * Supplies the PostgreSQL-specific parts of the document store: IDs drawn from database sequences,
 * translation of SQL errors into storage exceptions, insertion of model previews, and handling of
 * a session-local temporary table of long values. Sequence reads and error mapping are delegated
 * to the static helpers in PostgreSQLDatabase. Each handle method logs the exception first and
 * then calls a helper that always throws. A companion package database is created on first request
 * and reused, sharing this object's connection and table prefix. Storing offline prints is not
 * supported and throws.
 */
package de.dorrevia.mtext.docstore.storage.postgresql;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PackageDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.PowerfulDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;

import javax.sql.DataSource;

public class PostgreSQLDocumentDatabase
extends PowerfulDocumentDatabase
implements PackageDatabaseProvider
{

	/**
	 * Null until the first getPackageDatabase call, then the same instance is returned every time.
	 */
	protected PostgreSQLPackageDatabase mPackageDatabase = null;

	/**
	 * Cached increment of the MXCSDOCSEQ sequence; any value of 0 or less means it has not been
	 * read yet.
	 */
	protected int mReservedIDsNumber = -1;
	

	public PostgreSQLDocumentDatabase(DataSource dataSource, ILogger log)
	{
		super(dataSource, log);
	}
	
	@Override
	public PackageDatabase getPackageDatabase()
	{
		if (mPackageDatabase == null) {
			mPackageDatabase = new PostgreSQLPackageDatabase(mConnection, getLog());
			// The package database gets the same prefix so both work on the same set of prefixed
			// tables.
			mPackageDatabase.setDatabasePrefix(mDatabasePrefix);
		}
		return mPackageDatabase;
	}
	
	@Override
	public Date getServerTime()
	{
		// Passes the PostgreSQL expression for the current timestamp to the inherited overload,
		// which reads the time from the server.
		return getServerTime("CURRENT_TIMESTAMP");
	}
	
	@Override
	public long getNumberOfReservedIds() throws SeriousStorageException {
		try
		{
			// Queried only while no positive value is cached, so a successful read is done once
			// per instance.
			if (mReservedIDsNumber <= 0) {
				 mReservedIDsNumber = PostgreSQLDatabase.readSequenceIncrement(this, "MXCSDOCSEQ");
			}
		}
		catch (SQLException e)
		{
			// The handler always throws, so the return below is reached only after a successful
			// read.
			handleSeriousSQLException(e);
		}
		return mReservedIDsNumber;
	}
	
	protected long readSequenceValue(String sequenceName, long defaultValue) throws SeriousStorageException
	{
		try
		{
			// Runs nextval on the prefixed sequence; each call consumes one value.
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
	public long reserveNewDocumentIds() throws SeriousStorageException
	{
		// With a sequence increment of 50, successive calls return values 50 apart, e.g. 1 then
		// 51, leaving the values in between to the caller.
		return readSequenceValue("MXCSDOCSEQ", -1);
	}

	@Override
	public long generateNewFolderId() throws SeriousStorageException {
		return readSequenceValue("MXCSFOLSEQ", -1);
	}
	
	@Override
	public long generateNewEraserId() throws SeriousStorageException {
		return readSequenceValue("MXCSERSEQ", -1);
	}
	
	@Override
	protected boolean isRecordAlreadyExistsException(SQLException except)
	{
		// True only for SQLState 23505, PostgreSQL's unique-key violation.
		return PostgreSQLDatabase.isRecordAlreadyExistsException(except);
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
	
		// Maps class 08 to ConnectionLostException, class 40 to DeadlockDetectedException and
		// everything else to SeriousStorageException.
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
		
		// 23503 becomes InvalidReferenceException and 23505 RecordAlreadyExistsException; any
		// other state falls through to the serious handling.
		PostgreSQLDatabase.handleSQLExceptionCarefully(except);
	}
	
	@Override
	protected SQLExceptionType getExceptionType(SQLException e)
	{
		return PostgreSQLDatabase.getExceptionType(e);
	}
	
	
	@Override
	@SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
	protected void storePreviewDBSpecific(
			long documentId, 
			long versionNum, 
			InputStream input, 
			Compression compress,
			int attemptNumber)
	throws SeriousStorageException, SQLException, IOException
	{
		// Only the table name is concatenated; all values are bound as parameters.
		PreparedStatement prepared = getJDBConnection().prepareStatement(
				"insert into " + getEmptyString(attemptNumber) + getDatabasePrefix() + "MXCSMODPREVIEW "
				+ "    (MPDOCIDENT, "
				+ "     MPDOCVERSION, "
				+ "     MPCOMPRESSION, "
				+ "     MPDATA) "
				+ "  values (?, ?, ?, ?) "
		);
		try 
		{
			prepared.setLong(1, documentId);
			prepared.setLong(2, versionNum);
			prepared.setInt(3, compress.getFlag());
			
			if (input == null) {
				// A missing stream stores SQL NULL rather than an empty preview.
				prepared.setNull(4, Types.BINARY);
			}
			else {
				// The length sent is input.available(), so the stream must report its full
				// remaining size at this point.
				prepared.setBinaryStream(4, input, input.available());
			}
							
			int result = prepared.executeUpdate(); 
			// Exactly one inserted row counts as success; any other count becomes a
			// SeriousStorageException.
			if (result != 1) {
				throw new SeriousStorageException("Insertion of model preview failed (" + result + " records updated).");
			}	
		}
		finally 
		{ 		
			// Closed in finally so the statement is released even when binding or the insert
			// fails.
			prepared.close(); 
		}
	}
	
	
	@Override
	protected void storeOfflinePrintDBSpecific(
			long printId, 
			String destination, 
			String docName, 
			String description,
			int contentTypeValue, 
			Compression compress, 
			InputStream input)
	throws SeriousStorageException, SQLException, IOException
	{
		// Callers get an unchecked exception rather than a storage exception.
		throw new UnsupportedOperationException(
				"Method storeOfflinePrintDBSpecific not implemented for PostgreSQL database.");
	}
	
	@Override
	protected String getTemporaryTableName(Iterator<Long> values) {
		// The same name is used for every value set; the iterator is not read.
		return "MXCSTEMP_LONG";
	}
	
	@Override
	protected String getTemporaryTableCreateStatement(String tableName) {
		// A local temporary table is visible only to the current session; the primary key rejects
		// duplicate values.
		return "create local temporary table " + tableName + "(VALUE bigint not null primary key)";
	}
	
	@Override
	protected void disposeTemporaryTable(String tableName)
	throws SeriousStorageException, SQLException {
		// The table is dropped explicitly once the caller is done with it.
		executeSQLCommand("drop table " + tableName);		
	}
	
	@Override
	protected void fillTemporaryTable(String tableName, Iterator<Long> values)
			throws SeriousStorageException, SQLException {
		// Rows are inserted by the inherited multi-row fill.
		fillTemporaryTableMultiRow(tableName, values);
	}
}
