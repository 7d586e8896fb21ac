/*
 * Implements the document store for Oracle. Document, folder and eraser ids come from Oracle
 * sequences, and SQL errors are classified and translated by OracleDatabase. Content and preview
 * data are stored in two ways. With temporary BLOBs, the BLOB is bound directly into the insert.
 * Without them, the row is inserted first and the input is then streamed into that row, selected
 * for update, in a second transaction. Nested factories supply the table-specific SQL for document
 * and resource blobs. Result limits use a ROWNUM-filtered subquery, and id sets are staged in one
 * shared table filled with multi-row "insert all" statements.
 */
package de.dorrevia.mtext.docstore.storage.oracle;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.docstore.storage.AssembledQuery;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ExtendedQuery;
import de.dorrevia.mtext.docstore.storage.LimitAmountStrategy;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PackageDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.PowerfulDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.PreparedStatementFactory;
import de.dorrevia.mtext.docstore.storage.PreparedStatementFactoryDocuments;
import de.dorrevia.mtext.docstore.storage.PreparedStatementFactoryResources;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import oracle.sql.BLOB;

public class OracleDocumentDatabase extends PowerfulDocumentDatabase implements PackageDatabaseProvider {

	/**
	 * Preset to 50, so the sequence increment is looked up only if this is set to zero or less;
	 * the looked-up value is then cached here.
	 */
	protected long reservedIDsNumber = 50;

	protected OraclePackageDatabase mPackageDatabase = null;
	/**
	 * Set by setOptions and copied into the package database when that is first created, so a
	 * later change does not reach an already created package database.
	 */
	private boolean mUseTemporaryBlobs = true;

	public OracleDocumentDatabase(DataSource dataSource, ILogger log) {
		super(dataSource, log);
	}

	/**
	 * Logs first, passing along the types whose logging is to be suppressed, then lets
	 * OracleDatabase turn the exception into NotAllowedException or SeriousStorageException.
	 */
	@Override
	public void handleSQLExceptionCarefully(SQLException except, SQLExceptionType... supressLogging)
			throws NotAllowedException, SeriousStorageException {
		logSqlException(except, supressLogging);
		OracleDatabase.handleSQLExceptionCarefully(except);
	}

	@Override
	public void handleSeriousSQLException(SQLException except, SQLExceptionType... suppressLogging)
			throws SeriousStorageException {
		logSqlException(except, suppressLogging);
		OracleDatabase.handleSeriousSQLException(except);
	}

	@Override
	protected SQLExceptionType getExceptionType(SQLException e) {
		return OracleDatabase.getExceptionType(e);
	}

	/**
	 * Returns the cached count, reading the increment of MXCSDOCSEQ only while the cached value is
	 * not positive.
	 */
	@Override
	public long getNumberOfReservedIds() throws SeriousStorageException {
		if (reservedIDsNumber <= 0) {
			reservedIDsNumber = OracleDatabase.getSequenceIncrement(this, "MXCSDOCSEQ");
		}
		return reservedIDsNumber;
	}

	/**
	 * Each call reads one value from MXCSDOCSEQ; the -1 is returned only if
	 * handleSeriousSQLException returns instead of throwing.
	 */
	@Override
	public long reserveNewDocumentIds() throws SeriousStorageException {
		try {
			return OracleDatabase.readSequenceValue(this, "MXCSDOCSEQ");
		} catch (SQLException except) {
			handleSeriousSQLException(except);
			return -1;
		}
	}

	@Override
	public long generateNewFolderId() throws SeriousStorageException {
		try {
			return OracleDatabase.readSequenceValue(this, "MXCSFOLSEQ");
		} catch (SQLException except) {
			handleSeriousSQLException(except);
			return -1;
		}
	}

	@Override
	public long generateNewEraserId() throws SeriousStorageException {
		try {
			return OracleDatabase.readSequenceValue(this, "MXCSERSEQ");
		} catch (SQLException except) {
			handleSeriousSQLException(except);
			return -1;
		}
	}

	/**
	 * Created lazily on first use and then reused; it shares mConnection, and the prefix and
	 * temporary-blob flag are captured at creation time.
	 */
	@Override
	public PackageDatabase getPackageDatabase() {
		if (mPackageDatabase == null) {
			mPackageDatabase = new OraclePackageDatabase(mConnection, getLog());
			mPackageDatabase.setDatabasePrefix(mDatabasePrefix);
			mPackageDatabase.setUseTemporaryBlobs(mUseTemporaryBlobs);
		}

		return mPackageDatabase;
	}

	@Override
	protected boolean shouldRetryStatement(SQLException except) {
		return OracleDatabase.shouldRetryStatement(except);
	}

	/**
	 * Binds id, version, type and compression to parameters 1 to 4, and binds parameter 5 only for
	 * a non-null BLOB, matching the placeholder count chosen by buildBlobQuery. If binding fails
	 * the statement is closed before rethrowing, so the caller gets either a ready statement or an
	 * exception, never a leaked one.
	 */
	@SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
	public PreparedStatement setupStoreBlob(Connection conn, String databasePrefix, long documentId, long versionNum,
			int contentTypeValue, BLOB blob, Compression compress, int attemptNumber, OraclePreparedStatementFactory factory) throws SQLException, IOException {
		String blobQuery = factory.buildBlobQuery(databasePrefix, attemptNumber, blob);
		PreparedStatement prepared = conn.prepareStatement(blobQuery);
		try {
			prepared.setLong(1, documentId);
			prepared.setLong(2, versionNum);
			prepared.setInt(3, contentTypeValue);
			prepared.setInt(4, compress.getFlag());
			if (blob != null) {
				prepared.setBlob(5, blob);
			}
		} catch (SQLException e) {
			CommonDatabase.closeQuietly(prepared);
			throw e;
		}
		return prepared;
	}

	@SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
	@Override
	protected void storeContentDBSpecific(long documentId, long versionNum,
			int contentTypeValue, InputStream input, Compression compress,
			int attemptNumber, PreparedStatementFactory preparedStatementFactory) throws SeriousStorageException,
			SQLException, IOException {

		Connection connection = getJDBConnection();
		// Temporary BLOBs are used only when the option is on and the connection reports support;
		// this flag also decides whether the second, streaming phase runs.
		boolean supportsTemporaryBlobs = mUseTemporaryBlobs && OracleDatabase.supportsTemporaryBlobs(connection);
		BLOB blob = OracleDatabase.createBlob(input, connection, supportsTemporaryBlobs);
		// The cast relies on getFactory returning one of the Oracle nested factories, which
		// createPreparedStatementFactory installs for both documents and resources.
		OraclePreparedStatementFactory oracleStatementFactory = (OraclePreparedStatementFactory) preparedStatementFactory.getFactory(documentId);
		PreparedStatement prepared;
		try {
			prepared = setupStoreBlob(connection, getDatabasePrefix(), documentId, versionNum, contentTypeValue, blob, compress, attemptNumber, oracleStatementFactory);
		} catch (Throwable e) {
			OracleDatabase.releaseBlob(blob);
			throw e;
		}

		// Stays false on the failure path, so closeTransaction is told not to commit.
		boolean commit = false;
		try {
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);

			int result = prepared.executeUpdate();
			// Exactly one inserted row is expected; for example, a result of 0 raises
			// SeriousStorageException with "0 records updated".
			if (result != 1) {
				throw new SeriousStorageException("Insertion of document content failed (" + result + " records updated).");
			}
		} catch (Throwable e) {
			OracleDatabase.releaseBlob(blob);
			CommonDatabase.closeQuietly(prepared);
			closeTransaction(commit);
			throw e;
		}
		// Success path: release the BLOB, close the statement, then end the transaction with
		// commit set.
		commit = true;
		OracleDatabase.releaseBlob(blob);
		CommonDatabase.closeQuietly(prepared);
		closeTransaction(commit);

		// When there is input but temporary BLOBs were not used, the data is written in a separate
		// transaction by locking the just-inserted row and streaming the input into its blob
		// column.
		if (input != null && !supportsTemporaryBlobs) {
			commit = false;
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			prepared = null;
			Blob updateBlob = null;
			try {
				// The select locks the row by id, version and type; parameters 1 to 3 below fill
				// exactly those three placeholders.
				String updateBlobQuery = oracleStatementFactory.buildUpdateBlobQuery(getDatabasePrefix());

				prepared = connection.prepareStatement(updateBlobQuery);
				prepared.setLong(1, documentId);
				prepared.setLong(2, versionNum);
				prepared.setInt(3, contentTypeValue);

				updateBlob = OracleDatabase.updateBlobContent(input, prepared, oracleStatementFactory.getBlobColumnName());
				commit = true;
			} finally {
				// Runs whether or not streaming succeeded; commit is true only if
				// updateBlobContent returned normally.
				OracleDatabase.releaseBlob(updateBlob);
				if (prepared != null) {
					prepared.close();
				}
				closeTransaction(commit);
			}
		}
	}

	/**
	 * Same two-phase pattern as content storage, but writes MXCSMODPREVIEW, keyed by document id
	 * and version only, without a content type.
	 */
	@SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
	@Override
	protected void storePreviewDBSpecific(long documentId, long versionNum, InputStream input, Compression compress,
			int attemptNumber) throws SeriousStorageException, SQLException, IOException {

		Connection connection = getJDBConnection();
		boolean supportsTemporaryBlobs = mUseTemporaryBlobs && OracleDatabase.supportsTemporaryBlobs(connection);
		BLOB blob = OracleDatabase.createBlob(input, connection, supportsTemporaryBlobs);
		PreparedStatement prepared = null;

		boolean commit = false;
		try {
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);

			StringBuilder stmt = new StringBuilder();
			stmt.append("insert into ");
			stmt.append(getEmptyString(attemptNumber));
			stmt.append(getDatabasePrefix());
			stmt.append("MXCSMODPREVIEW ");
			stmt.append("    (MPDOCIDENT, ");
			stmt.append("     MPDOCVERSION, ");
			stmt.append("     MPCOMPRESSION, ");
			stmt.append("     MPDATA) ");
			// With no BLOB the data column gets empty_blob() and only three parameters are bound;
			// otherwise a fourth placeholder takes the BLOB.
			if (blob == null) {
				stmt.append("  values (?, ?, ?, empty_blob()) ");
			} else {
				stmt.append("  values (?, ?, ?, ?) ");
			}

			prepared = getJDBConnection().prepareStatement(stmt.toString());
			prepared.setLong(1, documentId);
			prepared.setLong(2, versionNum);
			prepared.setInt(3, compress.getFlag());
			if (blob != null) {
				prepared.setBlob(4, blob);
			}

			int result = prepared.executeUpdate();
			if (result != 1) {
				throw new SeriousStorageException("Insertion of model preview failed (" + result + " records updated).");
			}
		} catch (Throwable e) {
			OracleDatabase.releaseBlob(blob);
			if (prepared != null) {
				prepared.close();
			}
			closeTransaction(commit);
			throw e;
		}
		commit = true;
		OracleDatabase.releaseBlob(blob);
		if (prepared != null) {
			prepared.close();
		}
		closeTransaction(commit);

		// The second phase locks the preview row by id and version and streams the input into
		// MPDATA.
		if (input != null && !supportsTemporaryBlobs) {
			commit = false;
			prepared = null;
			Blob updateBlob = null;
			try {
				startTransaction(TransactionIsolationLevel.COMMITTED_READ);

				prepared = getJDBConnection().prepareStatement("select MPDOCIDENT,  MPDOCVERSION,  MPDATA  from "
						+ getDatabasePrefix() + "MXCSMODPREVIEW where MPDOCIDENT = ? AND MPDOCVERSION = ? for update ");
				prepared.setLong(1, documentId);
				prepared.setLong(2, versionNum);

				updateBlob = OracleDatabase.updateBlobContent(input, prepared, "MPDATA");
				commit = true;
			} finally {
				OracleDatabase.releaseBlob(updateBlob);
				if (prepared != null) {
					prepared.close();
				}
				closeTransaction(commit);
			}
		}
	}

	/**
	 * The three pieces the Oracle blob path needs from a table-specific factory: the insert text,
	 * the select-for-update text and the blob column name. All three must refer to the same table
	 * so the update phase finds the inserted row.
	 */
	interface OraclePreparedStatementFactory {
		String buildBlobQuery(String databasePrefix, int attemptNumber, BLOB blob);
		String buildUpdateBlobQuery(String databasePrefix);
		String getBlobColumnName();
	}

	/**
	 * Builds the blob SQL for MXCSDOCUMENTBLOBS. The generic setupStoreBlob is rejected because
	 * Oracle storage goes through the outer setupStoreBlob with a BLOB instead of a stream.
	 */
	private static class OraclePreparedStatementFactoryDocuments extends PreparedStatementFactoryDocuments implements OraclePreparedStatementFactory {
		@Override
		public PreparedStatement setupStoreBlob(Connection conn, String databasePrefix, long documentId, long versionNum, int contentTypeValue, InputStream input, Compression compress, int attemptNumber, int blobType) throws SQLException, IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public String buildBlobQuery(String databasePrefix, int attemptNumber, BLOB blob) {
			StringBuilder stmt = new StringBuilder();
			stmt.append("insert into ");
			stmt.append(getEmptyString(attemptNumber));
			stmt.append(databasePrefix);
			stmt.append("MXCSDOCUMENTBLOBS ");
			stmt.append("(RBLBIDENT, ");
			stmt.append("     RBLBVERSION, ");
			stmt.append("     RBLBTYPE, ");
			stmt.append("     RBLBCOMPRESSION, ");
			stmt.append("     RBLBDATA) ");
			// Placeholder count follows the BLOB: four parameters plus empty_blob() when it is
			// null, otherwise five.
			if (blob == null) {
				stmt.append("  values (?, ?, ?, ?, empty_blob()) ");
			} else {
				stmt.append("  values (?, ?, ?, ?, ?) ");
			}
			return stmt.toString();
		}

		@Override
		public String buildUpdateBlobQuery(String databasePrefix) {
			// Selects the row by ident, version and type for update, matching the three parameters
			// bound in storeContentDBSpecific.
			return "select RBLBIDENT,  RBLBVERSION,  RBLBTYPE,  RBLBDATA  from "
					+ databasePrefix + "MXCSDOCUMENTBLOBS where RBLBIDENT = ? AND RBLBVERSION = ? AND RBLBTYPE = ? for update";

		}

		@Override
		public String getBlobColumnName() {
			return "RBLBDATA";
		}

		/**
		 * Routes property inserts to the shared Oracle multi-row insert.
		 */
		@Override
		protected PreparedStatement setupInsertProperties(Connection connect, String databasePrefix, String tableName, String identFieldName, String nameFieldName, String valueFieldName, long documentID, List<PreparedStatementFactory.Property> properties) throws SQLException {
			return OracleDocumentDatabase.setupInsertProperties(connect, databasePrefix, tableName, identFieldName, nameFieldName, valueFieldName, documentID, properties);
		}
	}

	/**
	 * Same SQL shapes as the document factory, but for MXCSRESOURCEBLOBS and its RSBL columns.
	 */
	private static class OraclePreparedStatementFactoryResources extends PreparedStatementFactoryResources implements OraclePreparedStatementFactory {
		@Override
		public PreparedStatement setupStoreBlob(Connection conn, String databasePrefix, long documentId, long versionNum, int contentTypeValue, InputStream input, Compression compress, int attemptNumber, int blobType) throws SQLException, IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public String buildBlobQuery(String databasePrefix, int attemptNumber, BLOB blob) {
			StringBuilder stmt = new StringBuilder();
			stmt.append("insert into ");
			stmt.append(getEmptyString(attemptNumber));
			stmt.append(databasePrefix);
			stmt.append("MXCSRESOURCEBLOBS ");
			stmt.append("(RSBLIDENT, ");
			stmt.append("     RSBLVERSION, ");
			stmt.append("     RSBLTYPE, ");
			stmt.append("     RSBLCOMPRESSION, ");
			stmt.append("     RSBLDATA) ");
			if (blob == null) {
				stmt.append("  values (?, ?, ?, ?, empty_blob()) ");
			} else {
				stmt.append("  values (?, ?, ?, ?, ?) ");
			}
			return stmt.toString();
		}

		@Override
		public String buildUpdateBlobQuery(String databasePrefix) {
			return "select RSBLIDENT,  RSBLVERSION,  RSBLTYPE,  RSBLDATA  from "
					+ databasePrefix + "MXCSRESOURCEBLOBS where RSBLIDENT = ? AND RSBLVERSION = ? AND RSBLTYPE = ? for update";
		}

		@Override
		public String getBlobColumnName() {
			return "RSBLDATA";
		}

		@Override
		protected PreparedStatement setupInsertProperties(Connection connect, String databasePrefix, String tableName, String identFieldName, String nameFieldName, String valueFieldName, long documentID, List<PreparedStatementFactory.Property> properties) throws SQLException {
			return OracleDocumentDatabase.setupInsertProperties(connect, databasePrefix, tableName, identFieldName, nameFieldName, valueFieldName, documentID, properties);
		}
	}

	@Override
	protected boolean isRecordAlreadyExistsException(SQLException exception) {
		return OracleDatabase.isRecordAlreadyExistsException(exception);
	}

	/**
	 * Supplies the Oracle row-limit strategy and blob factories; this is what makes the cast in
	 * storeContentDBSpecific hold.
	 */
	@Override
	protected PreparedStatementFactory createPreparedStatementFactory() {
		return new PreparedStatementFactory() {
			@Override
			protected LimitAmountStrategy createLimitAmountStrategy() {
				return new OracleLimitAmountStrategy();
			}

			@Override
			protected PreparedStatementFactoryDocuments createDocumentFactory() {
				return new OraclePreparedStatementFactoryDocuments();
			}

			@Override
			protected PreparedStatementFactoryResources createResourceFactory() {
				return new OraclePreparedStatementFactoryResources();
			}
		};
	}

	/**
	 * Wraps the whole query in an outer select filtered by ROWNUM, so nothing is added inside the
	 * inner select. With a limit of 10 the result is "select * from ( ... ) where ROWNUM <= ?",
	 * with 10 bound; a limit of zero or less leaves the query unchanged.
	 */
	private static class OracleLimitAmountStrategy extends LimitAmountStrategy {
		@Override
		protected void addResultLimitPreSelect(ExtendedQuery query, int amountLimit) {
			if (amountLimit > 0) {
				query.addQueryPart("select * from (");
			}
		}

		@Override
		protected void addResultLimitInSelect(ExtendedQuery query, int amountLimit) {
		}

		@Override
		protected void addResultLimitPostSelect(ExtendedQuery query, int amountLimit) {
			if (amountLimit > 0) {
				query.addQueryPart(") where ROWNUM <= ? ", amountLimit);
			}
		}
	}

	/**
	 * Offline print storage is rejected outright for this database.
	 */
	@Override
	protected void storeOfflinePrintDBSpecific(long printId, String destination, String docName, String description, int contentTypeValue, Compression compress, InputStream input) throws SeriousStorageException, SQLException, IOException {
		throw new UnsupportedOperationException("Method storeOfflinePrintDBSpecific not implemented for Oracle database.");
	}

	/**
	 * Uses Oracle's SYSTIMESTAMP so the time comes from the database server rather than the local
	 * clock.
	 */
	@Override
	public Date getServerTime() {
		return getServerTime("SYSTIMESTAMP");
	}

	/**
	 * Reads only the temporary-blob flag from the options.
	 */
	@Override
	public void setOptions(DatabaseOptions options) {
		mUseTemporaryBlobs = options.isUseTemporaryBlobs();
	}

	///////////////////////////////////////////////////////////////////////////
	// handling of temporary tables

	@Override
	protected String getTemporaryTableName(Iterator<Long> values) {
		// one static table is used for all temporary values
		return getDatabasePrefix() + "MXCSTEMP_LONG";
	}

	@Override
	protected String getTemporaryTableCreateStatement(String tableName) {
		// not used
		return null;
	}

	/**
	 * The table is shared and permanent, so disposing empties it rather than dropping it.
	 */
	@Override
	protected void disposeTemporaryTable(String tableName) throws SeriousStorageException, SQLException {
		executeSQLCommand("delete from " + tableName);
	}

	/**
	 * Empties the shared table, then inserts values in batches of up to 128 per "insert all"
	 * statement. For example, 300 values give three statements holding 128, 128 and 44 rows. With
	 * an empty iterator only the delete runs.
	 */
	@Override
	protected void fillTemporaryTable(String tableName, Iterator<Long> values) throws SeriousStorageException, SQLException {
		executeSQLCommand("delete from " + tableName);

		AssembledQuery query = new AssembledQuery();
		while (values.hasNext()) {
			query.clear();
			query.addQueryPart("insert all ");

			for (int index = 0; index < 128 && values.hasNext(); index++) {
				query.addQueryPart("into ");
				query.addQueryPart(tableName);
				query.addQueryPart(" (VALUE) values (?) ", values.next());
			}

			// An "insert all" statement needs a trailing subquery, and one row from dual makes
			// each into clause insert once.
			query.addQueryPart("select 1 from dual");

			// A new statement is built and closed for every batch, because query is cleared and
			// refilled on each pass.
			PreparedStatement prepared = query.getPreparedStatement(getJDBConnection());
			try {
				prepared.execute();
			} finally {
				prepared.close();
			}
		}
	}

	/**
	 * Puts every property into a single "insert all" statement, one into clause per property, each
	 * binding the document id, name and value. For two properties that is six bound parameters.
	 * The statement is returned unexecuted and the caller must execute and close it.
	 */
	protected static PreparedStatement setupInsertProperties(Connection connect, String databasePrefix, String tableName, String identFieldName, String nameFieldName, String valueFieldName, long documentID, List<PreparedStatementFactory.Property> properties) throws SQLException {
		AssembledQuery query = new AssembledQuery();
		query.addQueryPart("insert all ");
		Iterator<PreparedStatementFactory.Property> items = properties.iterator();
		while (items.hasNext()) {
			PreparedStatementFactory.Property item = items.next();
			query.addQueryPart("into ");
			query.addQueryPart(databasePrefix);
			query.addQueryPart(tableName);
			query.addQueryPart("(");
			query.addQueryPart(identFieldName);
			query.addQueryPart(",");
			query.addQueryPart(nameFieldName);
			query.addQueryPart(",");
			query.addQueryPart(valueFieldName);
			query.addQueryPart(") values ");
			query.addQueryPart("(?", documentID);
			query.addQueryPart(",?", item.mName);
			query.addQueryPart(",?) ", item.mValue);
		}
		query.addQueryPart("select 1 from dual");
		return query.getPreparedStatement(connect);
	}
}
