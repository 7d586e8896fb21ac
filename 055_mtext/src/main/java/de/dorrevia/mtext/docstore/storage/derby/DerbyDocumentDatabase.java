/*
 * Stores documents, previews, print output, cached query results and ID counters in an Apache
 * Derby database, delegating Derby-specific work such as identity generation, error classification
 * and schema setup to the static helpers of DerbyDatabase. Every SQL statement is built by
 * prepending the configurable database prefix to a fixed table name and runs on the connection
 * returned by getJDBConnection. A package database is created lazily on the same connection and
 * has its schema ensured once. Maintenance methods compress a fixed list of tables and run Derby's
 * table check under a time limit. A static lock shared by every instance in the JVM serializes
 * callers of lockDB and unlockDB, while disconnects are serialized per instance.
 */
package de.dorrevia.mtext.docstore.storage.derby;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ConnectionException;
import de.dorrevia.mtext.docstore.storage.LockableDatabase;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PackageDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.PowerfulDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.TransactionException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.debug.ILogger;
import de.dorrevia.mtext.util.gui.IProgressBar;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

/**
 *<p/>
 * Document database stored in an Apache Derby database.
 */
@SuppressFBWarnings (
        value = { "SQL", "SECSQLIJDBC" }
)
public abstract class DerbyDocumentDatabase 
        extends PowerfulDocumentDatabase 
        implements PackageDatabaseProvider, LockableDatabase {
	/**
	 * Create a new instance used by the given connection.
	 * 
	 * @param dataSource datasource this database uses
	 */
    protected DerbyDocumentDatabase(final DataSource dataSource,
            final ILogger log) {
        // Sets the prefix used by every statement in this class; metadata-free documents stay
        // unsupported until setSupportEmptyMetadata is called, and nothing here turns that support
        // off again.
        super(dataSource, log);
        setDatabasePrefix("MXCS");
        mSupportEmptyMetadata = false;
    }

    /**
     * Lock for the database, shared by all instances.
     */
    private static Lock LOCK = new ReentrantLock();

    /**
     * Number of IDs to be reserved at once for folder IDs and document IDs (in
     * one transaction).
     */
    protected long reservedIDsNumber = 50;

    /**
     * Name of the table holding identities for folder IDs.
     */
    private static String FOLDER_IDS_TABLE_NAME = "MXCSFOLID";

    /**
     * Name of the table holding identities for document IDs.
     */
    private static String DOCUMENT_IDS_TABLE_NAME = "MXCSDOCID";
    
    /**
     * Name of the table holding identities for eraser IDs.
     */
    private static String ERASER_IDS_TABLE_NAME = "MXCSERID";

    /**
     * Name of database SQL statements are sent to.
     */
    public static String DERBY_DATABASE_NAME = "mxcsDb";

    /**
     * Database containing package files.
     */
    private DerbyPackageDatabase mPackageDatabase;

    /**
     * Flag indicating if this is the primary database.
     */
    private boolean mPrimaryDB = true;

    /**
     * Location of the database, if local.
     */
    private String mDatabaseFolderLocation;

    /**
     * Lock for synchronizing disconnection.
     */
    protected final Object mDisconnectLock = new Object();

    /**
     * True if backup is enabled.
     */
    protected Boolean mBackupEnabled = Boolean.FALSE;

    /**
     * True if the database supports empty documents and resources.
     */
    protected boolean mSupportEmptyMetadata;

    /** 
     * {@inheritDoc}
     */
    @Override
    public long generateNewFolderId() throws SeriousStorageException {
        try {
            // The next value comes from a dedicated identity table whose name is the prefix
            // followed by MXCSFOLID, so folder, document and eraser IDs each draw from their own
            // counter.
            return DerbyDatabase.getNextIdentityValue(this,
                getDatabasePrefix() + FOLDER_IDS_TABLE_NAME);
        }
        catch (final SQLException except) {
            handleSeriousSQLException(except);
            // Reached only if handleSeriousSQLException returns instead of throwing; Java needs a
            // value on this path, and callers would then get -1.
            return -1;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public long generateNewEraserId() throws SeriousStorageException {
        try {
            // Eraser IDs use the same identity mechanism as folder IDs, but with the MXCSERID
            // table.
            return DerbyDatabase.getNextIdentityValue(this,
                getDatabasePrefix() + ERASER_IDS_TABLE_NAME);
        }
        catch (final SQLException except) {
            handleSeriousSQLException(except);
            return -1;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public long getNumberOfReservedIds() throws SeriousStorageException {
        // Defaults to 50; subclasses may change the protected field, and the value is read on each
        // call.
        return reservedIDsNumber;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void handleSQLExceptionCarefully (final SQLException except,
            final CommonDatabase.SQLExceptionType... suppressLogging)
            throws NotAllowedException, SeriousStorageException {
        try {
            // The Derby helper decides whether the error can be tolerated; only an escalation to
            // SeriousStorageException is logged, honouring the suppressLogging types, before it is
            // rethrown unchanged, while a NotAllowedException passes through without logging here.
            DerbyDatabase.handleSQLExceptionCarefully(except);
        } catch (final SeriousStorageException e) {
            logSqlException(except, suppressLogging);
            
            throw e;
        }
    }
    
    @Override
    protected CommonDatabase.SQLExceptionType getExceptionType (final SQLException e) {
        return DerbyDatabase.getExceptionType(e);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public long reserveNewDocumentIds() throws SeriousStorageException {
        try {
            // One call reserves a block of document IDs in one transaction; the block size is the
            // value returned by getNumberOfReservedIds.
            return DerbyDatabase.getNextIdentityValue(this,
                getDatabasePrefix() + DOCUMENT_IDS_TABLE_NAME);
        }
        catch (final SQLException except) {
            handleSeriousSQLException(except);
            return -1;
        }
    }

    @Override
    protected boolean isRecordAlreadyExistsException(
            final SQLException exception) {
        return DerbyDatabase.isRecordAlreadyExistsException(exception);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected boolean shouldRetryStatement(final SQLException except) {
        // Derby statements are never retried, so any SQLException in the retry-aware callers of
        // the superclass goes straight to error handling.
        return false;
    }

    @Override
    protected void storePreviewDBSpecific (final long documentId,
        final long versionNum, final InputStream input,
        final Compression compress, final int attemptNumber)
            throws SeriousStorageException, SQLException, IOException {

        // The table name is built from the string getEmptyString returns for this attempt number,
        // then the prefix, then MXCSMODPREVIEW.
        final PreparedStatement prepared = getJDBConnection()
            .prepareStatement("insert into "
                + getEmptyString(attemptNumber) + getDatabasePrefix()
                + "MXCSMODPREVIEW "
                + "    (MPDOCIDENT,      MPDOCVERSION,      MPCOMPRESSION,      MPDATA) "
                + "  values (?, ?, ?, ?) ");
        try {
            prepared.setLong(1, documentId);
            prepared.setLong(2, versionNum);
            prepared.setInt(3, compress.getFlag());
            // A null stream stores SQL NULL in the BLOB column instead of failing.
            if (input == null) {
                prepared.setNull(4, Types.BLOB);
            }
            else {
                // The length passed to JDBC is whatever available() reports right now, so the
                // stream must report its full remaining byte count or the stored preview is cut
                // short.
                prepared.setBinaryStream(4, input,
                    input.available());
            }
            final int result = prepared.executeUpdate();
            // Exactly one inserted row counts as success; any other count is escalated as a
            // serious error.
            if (result != 1) {
                throw new SeriousStorageException(
                    "Insertion of model preview failed (" + result
                        + " records updated).");
            }
        }
        finally {
            // Closing in finally frees the statement even when binding or the insert throws.
            prepared.close();
        }
    }

    /**
     * Disconnects from database.
     */
    @Override
    public void disconnect() throws ConnectionException, TransactionException {
        // Holding the per-instance lock keeps two threads from running the superclass disconnect
        // on this object at the same time.
        synchronized (mDisconnectLock) {
          super.disconnect();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PackageDatabase getPackageDatabase() {
        // Built only on first use and then cached, without synchronization, so concurrent first
        // calls could each create one; it shares this database's connection object and prefix.
        if (mPackageDatabase == null) {
            mPackageDatabase = new DerbyPackageDatabase(mConnection, getLog());
            mPackageDatabase.setDatabasePrefix(mDatabasePrefix);
            try {
                // Connects just long enough to create or upgrade the package schema, and the inner
                // finally disconnects even if schema setup fails.
                mPackageDatabase.connect();
                try {
                    DerbyDatabase.ensureDatabaseSchema(mPackageDatabase);
                }
                finally {
                    mPackageDatabase.disconnect();
                }
            }
            catch (final SeriousStorageException e) {
                // Can't do anything about it...
                Debug.reportException(e.getMessage(), e);
            }
            catch (final SQLException e) {
                // Schema errors are only reported; the half-initialized instance is still cached
                // and returned, so later calls never retry the setup.
                Debug.reportException(e.getMessage(), e);
            }
        }
        return mPackageDatabase;
    }

    @Override
    protected void storeOfflinePrintDBSpecific (final long printId,
        final String destination, final String docName,
        final String description, final int contentTypeValue,
        final Compression compress, final InputStream input)
            throws SeriousStorageException, SQLException, IOException {
        // Writes one offline print record with its metadata and an optional BLOB, following the
        // same pattern as the preview insert.
        final PreparedStatement prepared = getJDBConnection()
            .prepareStatement("insert into " + getDatabasePrefix()
            + "MXCSOFFLINEPRINTBLOBS "
            + "    (PBLBIDENT,      PBLBDESTINATION,      PBLBDOCNAME,      PBLBDESCRIPTION,      PBLBCOMPRESSION,      PBLBTYPE,      PBLBDATA) "
            + "  values (?, ?, ?, ?, ?, ?, ?) ");
        try {
            prepared.setLong(1, printId);
            prepared.setString(2, destination);
            prepared.setString(3, docName);
            prepared.setString(4, description);
            prepared.setInt(5, compress.getFlag());
            prepared.setInt(6, contentTypeValue);
            if (input == null) {
                // A null stream stores SQL NULL; otherwise, as with previews, available() must
                // give the full content length.
                prepared.setNull(7, Types.BLOB);
            }
            else {
                prepared.setBinaryStream(7, input, input.available());
            }
            final int result = prepared.executeUpdate();
            if (result != 1) {
                throw new SeriousStorageException(
                    "Insertion of printed content failed (" + result
                        + " records updated).");
            }
        }
        finally {
            prepared.close();
        }
    }

    /**
     * Returns if this is the primary database.
     */
    public boolean isPrimaryDB() {
        return mPrimaryDB;
    }

    /**
     * Sets if this is the primary database.
     *
     * @param primaryDB primaryDB.
     */
    public void setPrimaryDB(final boolean primaryDB) {
        mPrimaryDB = primaryDB;
    }

    /**
     * Returns the location of the database folder, if local.
     */
    public String getDatabaseFolderLocation() {
        return mDatabaseFolderLocation;
    }

    /**
     * Sets location of the database folder.
     *
     * @param databaseFolderLocation location.
     */
    public void setDatabaseFolderLocation(final String databaseFolderLocation) {
        mDatabaseFolderLocation = databaseFolderLocation;
    }

    @Override
    public Date getServerTime() {
        // Passes Derby's CURRENT TIMESTAMP expression to the superclass helper, which reads the
        // time from the database server rather than the local clock.
        return getServerTime("CURRENT TIMESTAMP");
    }
    
    // Stores one cache entry keyed by its hash, with the query and result bytes sent as
    // length-less streams over in-memory copies.
    public void storeCachedQueryResult (final CachedQueryResult data)
        throws SeriousStorageException, SQLException {
        final PreparedStatement prepared = getJDBConnection()
            .prepareStatement("insert into " + getDatabasePrefix()
            + "MXCSQUERYCACHE "
            + "    (QCIDENT,      QCQUERY,      QCRESULT) "
            + "  values (?, ?, ?) ");
        try {
            prepared.setString (1, data.getHash());
            prepared.setBinaryStream (2,
                    new ByteArrayInputStream (data.getQuery()));
            prepared.setBinaryStream (3,
                    new ByteArrayInputStream (data.getResult()));
            final int result = prepared.executeUpdate();
            if (result != 1) {
                throw new SeriousStorageException(
                        "Insertion of printed content failed (" + result
                        + " records updated).");
            }
        }
        finally {
            prepared.close();
        }
    }

    public CachedQueryResult findCachedQueryResult (final String hash)
        throws SeriousStorageException, SQLException, IOException {
        // Looks up a cache entry by hash and returns null when no row matches; if several rows
        // match, only the first one read is used.
        final PreparedStatement prepared = getJDBConnection()
            .prepareStatement("select QCQUERY, QCRESULT from "
                    + getDatabasePrefix() + "MXCSQUERYCACHE "
                    + "where QCIDENT = ? ");
        try {
            prepared.setString (1, hash);
            final ResultSet result = prepared.executeQuery();
            if (! result.next()) {
                return null;
            }
            // Both BLOB columns are copied fully into memory before the result is built, and each
            // buffer is closed in its own finally block.
            final ByteArrayInputOutputStream queryData =
                new ByteArrayInputOutputStream();
            try {
                queryData.readFrom (result.getBinaryStream (1));
                final ByteArrayInputOutputStream resultData =
                    new ByteArrayInputOutputStream();
                try {
                    resultData.readFrom (result.getBinaryStream (2));
                    return new CachedQueryResult (hash,
                            queryData.toByteArray(),
                            resultData.toByteArray());
                }
                finally {
                    resultData.close();
                }
            }
            finally {
                queryData.close();
            }
        }
        finally {
            // Closing the statement also closes its ResultSet under JDBC rules, so the result set
            // needs no close of its own.
            prepared.close();
        }
    }

    /**
     * Removes all cached queries.
     *
     */
    public void dropCachedQueryResults()
            throws SQLException, SeriousStorageException {
        // Empties the whole cache table; the count of deleted rows is not checked, so an already
        // empty cache is not an error.
        final PreparedStatement prepared = getJDBConnection()
                .prepareStatement("delete from "
                        + getDatabasePrefix() + "MXCSQUERYCACHE ");
        try {
            prepared.executeUpdate();
        }
        finally {
            prepared.close();
        }
    }

    /** List of tables that can be compressed. */
    private static final String[] TABLES =
        new String[] {
                "MXCSDERBYSCHEMAVERSION",
                "MXCSDOCFOLDERS",
                "MXCSDOCUMENT", 
                "MXCSDOCUMENTBLOBS",
                "MXCSDOCUMENTPROPERTIES",
                "MXCSDOCUMENTVERSIONS",
                "MXCSRESOURCE",
                "MXCSRESOURCEBLOBS",
                "MXCSRESOURCEPROPERTIES",
                "MXCSRESOURCEVERSIONS",
                "MXCSMODPREVIEW",
                "MXCSMODKEYS",
                "MXCSFLDRTREEVER",
                "MXCSSERVERINFO",
                "MXCSOFFLINELOG",
                "MXCSOFFLINEDOCUMENTS",
                "MXCSOFFLINEPRINTBLOBS",
                "MXCSDOCUMENTPROPDESCRIPTORS",
                "MXCSDOCI18N",
                "MXCSRESI18N",
                "MXCSQUERYCACHE",
                "MXCSDOCPRINTINFO",
                "MXCSDOCPRINTINFOKEYS",
                "MXCSERASER",
                "MXCSPACKAGEINFO",
                "MXCSFOLDERLOCKS"
        };
    
    /** 
     * Compresses all tables of the database.
     *
     * @param progress progress bar to report to, may be null
     */
    public void compressDatabase(final IProgressBar progress)
            throws NotAllowedException, SeriousStorageException {
        // The range is the number of entries in TABLES, 26 names, and each compressed table
        // advances the bar by one step.
        if (progress != null) {
            progress.setProgressRange(0, TABLES.length);
            progress.reset();
        }

        // The first argument is the schema, the second the table, and 0 asks Derby for its
        // non-sequential compression mode.
        final String sqlstmt =
            "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 0)";

        final Connection jdbConnection = getJDBConnection();

        final CallableStatement callable;
        try {
            // If preparing the call fails and the handler tolerates it, the method returns without
            // compressing anything.
            callable = jdbConnection.prepareCall(sqlstmt);
        }
        catch (final SQLException e) {
            handleSQLExceptionCarefully(e);

            return;
        }

        try {
            try {
                // Derby stores unquoted identifiers in upper case, so schema and table names are
                // upper-cased; the schema parameter is bound once and reused for every table.
                callable.setString(1, getDatabaseSchema().toUpperCase());

                // The names in TABLES have no prefix added, unlike the table names in the other
                // statements of this class.
                for (final String table : TABLES) {
                    callable.setString(2, table.toUpperCase());
                    callable.execute();
                    
                    if (progress != null) {
                        progress.progress(1);
                    }
                }
            }
            catch (final SQLException e) {
                // The first failing table ends the loop, so later tables stay uncompressed and the
                // progress bar stops partway.
                handleSQLExceptionCarefully(e);
            }
        } 
        finally {
            try {
                // The callable statement is closed whether or not compression succeeded.
                callable.close();
            }
            catch (final SQLException e) {
                handleSQLExceptionCarefully(e);

                return;
            }
        }
    }

    /** 
     * Runs the Derby table check on all tables until done or the given
     * time in milliseconds has elapsed.
     *
     * @param maxTime maximum time in milliseconds
     */
    public void verifyIntegrity(final long maxTime)
            throws SeriousStorageException, SQLException {
        // The elapsed time is measured from here, so preparing the statement and running the query
        // also count toward maxTime.
        final long start = System.currentTimeMillis();

        // Runs Derby's table check on every table of every schema, system tables included; the
        // returned values are not read, so only a check error surfacing as an SQLException reports
        // a problem to the caller.
        final String sqlstmt =
            "SELECT schemaname, tablename, " +
            "SYSCS_UTIL.SYSCS_CHECK_TABLE(schemaname, tablename) " +
            "FROM sys.sysschemas s, sys.systables t " +
            "WHERE s.schemaid = t.schemaid";

        final Connection jdbConnection = getJDBConnection();

        final PreparedStatement statement =
            jdbConnection.prepareStatement(sqlstmt);
        try {
            final ResultSet rs = statement.executeQuery();
            try {
                while (rs.next()) {
                    final long now = System.currentTimeMillis();

                    // The limit is tested only after a row is fetched, so a slow table can overrun
                    // it; for example, with maxTime 1000 and a first check taking 3000 ms, the
                    // loop stops after that first row at about 3000 ms.
                    if (now - start > maxTime) {
                        break;
                    }
                }
            }
            finally {
                try {
                    // Errors while closing are ignored so they cannot hide an exception already
                    // thrown from the loop.
                    rs.close();
                }
                catch (final SQLException e) {
                    // ignored
                }
            }
        }
        finally {
            try {
                statement.close();
            }
            catch (final SQLException e) {
                // ignored
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
	@Override
	public void lockDB() {
		// The lock is static and reentrant, so it serializes every instance in the JVM and lets a
		// thread that already holds it lock again.
		LOCK.lock();
	}

	/** 
     * {@inheritDoc}
     */
	@Override
	public void unlockDB() {
		// Must be called by the thread holding the lock, once for each lockDB call, or
		// ReentrantLock throws IllegalMonitorStateException.
		LOCK.unlock();
	}
	
    /**
     * Does nothing for this database.
     */
	public void backupDatabase() {
	}

	/**
	 * Enables support for documents and resources without any meta data.
	 *
	 */
	public void setSupportEmptyMetadata() {
	    // One-way switch: the constructor sets the flag to false, and no method in this class
	    // clears it again.
	    mSupportEmptyMetadata = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getTemporaryTableName (final Iterator<Long> values) {
		// Uses the same fixed name whatever the values are, since Derby keeps declared temporary
		// tables in the SESSION schema for each connection.
		return "SESSION.MXCSTEMP_LONG";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getTemporaryTableCreateStatement (
			final String tableName) {
		// Derby requires the not logged clause for declared global temporary tables; each row
		// holds one non-null bigint value.
		return "declare global temporary table " + tableName 
		    + "(VALUE bigint not null) " + "not logged";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void fillTemporaryTable (final String tableName,
			final Iterator<Long> values) 
					throws SeriousStorageException, SQLException {
		// Rows are inserted with the superclass's multi-row insert helper.
		fillTemporaryTableMultiRow (tableName, values);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void disposeTemporaryTable (final String tableName)
	        throws SeriousStorageException, SQLException {
		// Dropping the declared table frees the name, so the next create statement on the same
		// connection can declare it again.
		executeSQLCommand ("drop table " + tableName);
	}

}
