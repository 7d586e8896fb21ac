/*
 * Stores and reads document-store data in an Apache Derby database for the generic document
 * database base class. ID generation, exception classification and schema checks are delegated to
 * the static helpers of DerbyDatabase. Preview, offline-print and query-cache rows are written as
 * blobs through statements on the current JDBC connection, so the database must be connected
 * before those methods run. The class also compresses a fixed set of tables, runs time-limited
 * integrity checks, and uses Derby session temporary tables for long-value lists. One static lock
 * is shared by every instance in the JVM, and disconnects are serialized on mDisconnectLock.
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
 * Document database that uses Apache Derby as underlying database engine.
 */
@SuppressFBWarnings( { "SQL", "SECSQLIJDBC" })
public abstract class DerbyDocumentDatabase extends PowerfulDocumentDatabase implements PackageDatabaseProvider, LockableDatabase
{
    protected DerbyDocumentDatabase( DataSource aDataSource, ILogger aLog )
    {
        super( aDataSource, aLog );
        // With the prefix set here, the ID tables resolve to names such as "MXCS" + "MXCSFOLID" =
        // "MXCSMXCSFOLID", because each generator prepends getDatabasePrefix() to its table name.
        setDatabasePrefix( "MXCS" );
        // Stays false until setSupportEmptyMetadata is called; no shown code resets it.
        mSupportEmptyMetadata = false;
    }

    // Static, so lockDB on any instance excludes lockDB callers on every other instance. Because
    // it is reentrant, a thread may lock twice but must unlock as many times.
    private static Lock LOCK = new ReentrantLock();
    
    // Value handed out by getNumberOfReservedIds; protected so subclasses can change the block
    // size.
    protected long reservedIDsNumber = 50;

    // Suffixes only; the generators below prepend the current database prefix.
    private static String FOLDER_IDS_TABLE_NAME = "MXCSFOLID";

    private static String DOCUMENT_IDS_TABLE_NAME = "MXCSDOCID";

    private static String ERASER_IDS_TABLE_NAME = "MXCSERID";

    /**
     * Name of the Derby database.
     */
    public static String DERBY_DATABASE_NAME = "mxcsDb";

    // Created on the first getPackageDatabase call and reused afterwards.
    private DerbyPackageDatabase mPackageDatabase;

    private boolean mPrimaryDB = true;

    private String mDatabaseFolderLocation;

    // Monitor that disconnect holds; subclasses can synchronize on it to keep a disconnect from
    // running during their own work.
    protected final Object mDisconnectLock = new Object();
    
    protected Boolean mBackupEnabled = Boolean.FALSE;

    protected boolean mSupportEmptyMetadata;
    
    /**
     * @see de.dorrevia.mtext.docstore.storage.CommonDatabase#generateNewFolderId()
     */
    @Override
    public long generateNewFolderId() throws SeriousStorageException
    {
        try
        {
            // The next identity value comes from the prefixed folder-ID table. The -1 return is
            // reached only if handleSeriousSQLException returns instead of throwing.
            return DerbyDatabase.getNextIdentityValue( this, getDatabasePrefix() + FOLDER_IDS_TABLE_NAME );
        }
        catch ( SQLException except )
        {
            handleSeriousSQLException( except );
            return -1;
        }
    }
    
    @Override
    public long generateNewEraserId() throws SeriousStorageException
    {
        try
        {
            return DerbyDatabase.getNextIdentityValue( this, getDatabasePrefix() + ERASER_IDS_TABLE_NAME );
        }
        catch ( SQLException except )
        {
            handleSeriousSQLException( except );
            return -1;
        }
    }
    
    @Override
    public long getNumberOfReservedIds() throws SeriousStorageException
    {
        // This is a plain field read with no database access, so the count changes only if a
        // subclass changes the field.
        return reservedIDsNumber;
    }

    @Override
    public void handleSQLExceptionCarefully( SQLException except, CommonDatabase.SQLExceptionType... suppressLogging ) throws NotAllowedException,
                    SeriousStorageException
    {
        try
        {
            // DerbyDatabase classifies the error. Only a SeriousStorageException is logged here,
            // honoring the suppressLogging types, and then rethrown unchanged. A
            // NotAllowedException passes through without logging.
            DerbyDatabase.handleSQLExceptionCarefully( except );
        }
        catch ( SeriousStorageException exp )
        {
            logSqlException( except, suppressLogging );
            throw exp;
        }
    }

    @Override
    protected CommonDatabase.SQLExceptionType getExceptionType( SQLException e )
    {
    	// Derby error codes are mapped by the shared helper, so the base class sees the same
    	// categories as everywhere else in the Derby storage.
    	return DerbyDatabase.getExceptionType( e );
    }
    
    /**
     * @see de.dorrevia.mtext.docstore.storage.CommonDatabase#reserveNewDocumentIds()
     */
    @Override
    public long reserveNewDocumentIds() throws SeriousStorageException
    {
        try
        {
            return DerbyDatabase.getNextIdentityValue( this, getDatabasePrefix() + DOCUMENT_IDS_TABLE_NAME );
        }
        catch ( SQLException except )
        {
            handleSeriousSQLException( except );
            return -1;
        }
    }

    @Override
    protected boolean isRecordAlreadyExistsException( SQLException exception )
    {
        return DerbyDatabase.isRecordAlreadyExistsException( exception );
    }

    @Override
    protected boolean shouldRetryStatement( SQLException except )
    {
        // No SQLException ever causes the base class to repeat a statement on Derby.
        return false;
    }

    /**
     * Inserts a preview of a model into the database. A <code>null</code> stream stores an empty preview.
     *
     * @param identity
     *            Identity of the document.
     * @param version
     *            Version of the document.
     * @param stream
     *            Stream with preview information.
     * @param compression
     *            Compression type applied on that stream - see {@link Compression}.
     * @param mode
     *            Attempt number used to build the statement.
     * @throws SQLException
     */
    @Override
    protected void storePreviewDBSpecific( long identity, long version, InputStream stream, Compression compression, int mode ) throws SeriousStorageException,
                    SQLException, IOException
    {
        // The text from getEmptyString(mode) is placed between "insert into" and the prefixed
        // table name, so each attempt number can produce a different statement.
        PreparedStatement statement = getJDBConnection().prepareStatement( "insert into " + getEmptyString( mode ) + getDatabasePrefix() + "MXCSMODPREVIEW"
                        + "     (MPDOCIDENT,      MPDOCVERSION,      MPCOMPRESSION,      MPDATA)"
                        + "   values (?, ?, ?, ?) " );
        try
        {
            // 1) ident
            statement.setLong( 1, identity );
            // 2) doc version
            statement.setLong( 2, version );

            // 3) compression
            statement.setInt( 3, compression.getFlag() );

            // 4) data
            if ( stream == null )
                statement.setNull( 4, Types.BLOB );
            else
                statement.setBinaryStream( 4, stream, stream.available() );
            int cnt = statement.executeUpdate();
            // Exactly one inserted row counts as success; any other count is turned into a
            // SeriousStorageException.
            if ( cnt != 1 )
                throw new SeriousStorageException( "Insertion of model preview failed (" + cnt + " records updated)." );
        }
        finally
        {
            // Closed in finally so a failed insert or a count mismatch does not leak the
            // statement.
            statement.close();
        }
    }
    

    @Override
    public void disconnect() throws ConnectionException, TransactionException
    {
        synchronized ( mDisconnectLock )
        {
            // Holding mDisconnectLock makes concurrent disconnect calls run one after another.
            super.disconnect();
        }
    }

    @Override
    public PackageDatabase getPackageDatabase()
    {
        if ( mPackageDatabase == null )
        {
            // The package database shares this object's connection and prefix. It connects only
            // long enough to ensure its schema and is disconnected again in the finally block,
            // even when the schema step fails.
            mPackageDatabase = new DerbyPackageDatabase( mConnection, getLog() );
            mPackageDatabase.setDatabasePrefix( mDatabasePrefix );
            try
            {
                mPackageDatabase.connect();
                try
                {
                    DerbyDatabase.ensureDatabaseSchema( mPackageDatabase );
                }
                finally
                {
                    mPackageDatabase.disconnect();
                }
            }
            catch ( SeriousStorageException ex )
            {
                // Failures are only reported. The instance is still cached and returned, so later
                // calls do not retry the schema setup.
                Debug.reportException( ex.getMessage(), ex );
            }
            catch ( SQLException exp )
            {
                Debug.reportException( exp.getMessage(), exp );
            }
        }
        return mPackageDatabase;
    }

    @Override
    protected void storeOfflinePrintDBSpecific( long identity, String destinaiton, String docName, String description, int type, Compression compression,
                    InputStream stream ) throws SeriousStorageException, SQLException, IOException
    {
        // Unlike the preview insert, this statement has no mode-dependent part.
        PreparedStatement statement = getJDBConnection().prepareStatement( "insert into " + getDatabasePrefix() + "MXCSOFFLINEPRINTBLOBS"
                        + "     (PBLBIDENT,      PBLBDESTINATION,      PBLBDOCNAME,      PBLBDESCRIPTION,      PBLBCOMPRESSION,      PBLBTYPE,      PBLBDATA)"
                        + "   values (?, ?, ?, ?, ?, ?, ?) " );
        try
        {
            // 1) ident
            statement.setLong( 1, identity );
            // 2) destination
            statement.setString( 2, destinaiton );

            // 3) doc name
            statement.setString( 3, docName );
            
            // 4) description 
            statement.setString( 4, description );
            
            // 5) compression
            statement.setInt( 5, compression.getFlag() );

            // 6) content type
            statement.setInt( 6, type );

            // 7) data
            if ( stream == null )
                statement.setNull( 7, Types.BLOB );
            else
                statement.setBinaryStream( 7, stream, stream.available() );
            int cnt = statement.executeUpdate();
            if ( cnt != 1 )
                throw new SeriousStorageException( "Insertion of printed content failed (" + cnt + " records updated)." );
        }
        finally
        {
            statement.close();
        }
    }

    /**
     * Checks whether this database is the primary database.
     *
     * @return <code>true</code> - if this database is the primary database
     */
    public boolean isPrimaryDB()
    {
        return mPrimaryDB;
    }

    /**
     * Defines whether this database is primary.
     *
     * @param primarDB
     *            Flag denoting whether this database is the primary database.
     */
    public void setPrimaryDB( boolean primarDB )
    {
        mPrimaryDB = primarDB;
    }

    public String getDatabaseFolderLocation()
    {
        return mDatabaseFolderLocation;
    }

    public void setDatabaseFolderLocation( String databaseFolderLocation )
    {
        mDatabaseFolderLocation = databaseFolderLocation;
    }

    @Override
    public Date getServerTime()
    {
        // Derby's CURRENT TIMESTAMP expression is passed to the base implementation, which
        // evaluates it on the server.
        return getServerTime( "CURRENT TIMESTAMP" );
    }

    public void storeCachedQueryResult( CachedQueryResult data ) throws SeriousStorageException, SQLException
    {
        PreparedStatement statement = getJDBConnection().prepareStatement( "insert into " + getDatabasePrefix() + "MXCSQUERYCACHE"
                        + "     (QCIDENT,      QCQUERY,      QCRESULT)" + "   values (?, ?, ?) " );
        try
        {
            // 1) hash
            statement.setString( 1, data.getHash() );
            // 2) query
            statement.setBinaryStream( 2, new ByteArrayInputStream( data.getQuery() ) );
            // 3) response
            statement.setBinaryStream( 3, new ByteArrayInputStream( data.getResult() ) );

            int cnt = statement.executeUpdate();
            if ( cnt != 1 )
                throw new SeriousStorageException( "Insertion of printed content failed (" + cnt + " records updated)." );
        }
        finally
        {
            statement.close();
        }
    }

    public CachedQueryResult findCachedQueryResult( String hash ) throws SeriousStorageException, SQLException, IOException
    {
        // Only the first matching row is read. No match returns null rather than throwing.
        PreparedStatement statement = getJDBConnection().prepareStatement(
                        "select QCQUERY, QCRESULT from " + getDatabasePrefix() + "MXCSQUERYCACHE" + " where QCIDENT = ? " );
        try
        {
            statement.setString( 1, hash );
            ResultSet result = statement.executeQuery();
            if ( !result.next() )
                return null;
            ByteArrayInputOutputStream query = new ByteArrayInputOutputStream();
            try
            {
                // Both blobs are read fully into memory before the result object is built. The
                // buffers are closed in reverse order of opening.
                query.readFrom( result.getBinaryStream( 1 ) );
                ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
                try
                {
                    data.readFrom( result.getBinaryStream( 2 ) );
                    return new CachedQueryResult( hash, query.toByteArray(), data.toByteArray() );
                }
                finally
                {
                    data.close();
                }
            }
            finally
            {
                query.close();
            }
        }
        finally
        {
            // Closing the statement also closes its ResultSet under JDBC rules.
            statement.close();
        }
    }

    public void dropCachedQueryResults() throws SQLException, SeriousStorageException
    {
        // The delete has no where clause, so every cached query result is removed.
        PreparedStatement statement = getJDBConnection().prepareStatement( "delete from " + getDatabasePrefix() + "MXCSQUERYCACHE " );
        try
        {
            statement.executeUpdate();
        }
        finally
        {
            statement.close();
        }
    }
    
    // Fixed list of 26 table names, without the database prefix, that compressDatabase processes
    // in this order. Tables not listed are never compressed.
    private static final String[] TABLES = new String[]{ "MXCSDERBYSCHEMAVERSION", "MXCSDOCFOLDERS", "MXCSDOCUMENT", "MXCSDOCUMENTBLOBS", 
        "MXCSDOCUMENTPROPERTIES", "MXCSDOCUMENTVERSIONS", "MXCSRESOURCE", "MXCSRESOURCEBLOBS", "MXCSRESOURCEPROPERTIES", "MXCSRESOURCEVERSIONS", 
        "MXCSMODPREVIEW", "MXCSMODKEYS", "MXCSFLDRTREEVER", "MXCSSERVERINFO", "MXCSOFFLINELOG", "MXCSOFFLINEDOCUMENTS", "MXCSOFFLINEPRINTBLOBS", 
        "MXCSDOCUMENTPROPDESCRIPTORS", "MXCSDOCI18N", "MXCSRESI18N", "MXCSQUERYCACHE", "MXCSDOCPRINTINFO", "MXCSDOCPRINTINFOKEYS", "MXCSERASER",
        "MXCSPACKAGEINFO", "MXCSFOLDERLOCKS"};
    
    public void compressDatabase( IProgressBar progress ) throws NotAllowedException, SeriousStorageException
    {
        if ( progress != null )
        {
            // Range 0 to 26 with one step per table, so progress reaches the maximum only if every
            // table is compressed.
            progress.setProgressRange( 0, TABLES.length );
            progress.reset();
        }
        // The third argument 0 selects Derby's non-sequential compression mode. Schema and table
        // are bound per call.
        String sqlstmt = "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 0)";
        Connection con = getJDBConnection();
        CallableStatement cs;
        try
        {
            cs = con.prepareCall( sqlstmt );
        }
        catch ( SQLException e )
        {
            handleSQLExceptionCarefully( e );
            // Reached only if the handler did not throw; without a prepared call there is nothing
            // to compress.
            return;
        }

        try
        {
            // Derby stores unquoted identifiers in upper case and the procedure matches names
            // exactly, hence the upper-casing of schema and table.
            cs.setString( 1, getDatabaseSchema().toUpperCase() );
            for ( String table : TABLES )
            {
                cs.setString( 2, table.toUpperCase() );
                // A failing table ends the loop, so later tables are skipped and the progress bar
                // stays at the count already completed.
                cs.execute();
                if ( progress != null )
                {
                    progress.progress( 1 );
                }
            }
        }
        catch ( SQLException e1 )
        {
            handleSQLExceptionCarefully( e1 );
        }
        finally
        {
            try
            {
                cs.close();
            }
            catch ( SQLException e )
            {
                // A failure while closing goes through the same handler as the compression errors.
                handleSQLExceptionCarefully( e );
                return;
            }
        }
    }
    
    public void verifyIntegrity( long maxTime ) throws SeriousStorageException, SQLException
    {
        long start = System.currentTimeMillis();
        // Lists every table of every schema, including system tables. The check function runs for
        // each row as it is fetched, so the work is done by rs.next(). Derby reports an
        // inconsistent table as an SQLException, which leaves this method.
        String sqlstmt = "SELECT schemaname, tablename, SYSCS_UTIL.SYSCS_CHECK_TABLE(schemaname, tablename) "
                                + "FROM sys.sysschemas s, sys.systables t "
                                + "WHERE s.schemaid = t.schemaid";
        Connection con = getJDBConnection();
        PreparedStatement cs = con.prepareStatement( sqlstmt );
        try
        {
            ResultSet rs = cs.executeQuery(); 
            try
            {
                while ( rs.next() )
                {
                    // stop checking once the time budget is used up
                    long now = System.currentTimeMillis();
                    // maxTime is in milliseconds. For example, with maxTime 5000 the loop ends at
                    // the first row fetched after more than 5000 ms, and a table check already
                    // running is not cut short, so the total can exceed the budget.
                    if ( now - start > maxTime )
                    {
                        break;
                    }
                }
            }
            finally
            {
                try
                {
                    // Close errors are ignored so they cannot replace an exception from the check
                    // itself.
                    rs.close();
                }
                catch ( SQLException e )
                {
                }
            }
        }
        finally
        {
            try
            {
                cs.close();
            }
            catch ( SQLException e )
            {
            }
        }
    }

	@Override
	public void lockDB()
	{
		// Blocks until the shared static lock is free.
		LOCK.lock();
	}

	@Override
	public void unlockDB()
	{
		// Must be called by the thread that holds the lock; ReentrantLock throws
		// IllegalMonitorStateException otherwise.
		LOCK.unlock();
	}

	public void backupDatabase() {
	}
	
    public void setSupportEmptyMetadata()
    {
        // Sets the flag to true; no shown method sets it back to false.
        mSupportEmptyMetadata = true;
    }    

    @Override
	protected String getTemporaryTableName( Iterator<Long> values )
	{
    	// The same name is returned whatever the values are. Derby places declared global
    	// temporary tables in the SESSION schema.
    	return "SESSION.MXCSTEMP_LONG";
	}    
    
	@Override
	protected String getTemporaryTableCreateStatement( String tableName )
	{
        // The table is per connection and not logged, so its rows are not covered by transaction
        // logging.
        return  "declare global temporary table " + tableName + "(VALUE bigint not null) not logged";
	}
	
	@Override
	protected void fillTemporaryTable( String tableName, Iterator<Long> values ) throws SeriousStorageException, SQLException
	{
		// Delegates to the base class's multi-row insert into the table created above.
		fillTemporaryTableMultiRow( tableName, values );
	}

	@Override
	protected void disposeTemporaryTable( String tableName ) throws SeriousStorageException, SQLException
	{
		// Dropping is needed before the next use, because the fixed name from
		// getTemporaryTableName would collide with a table still declared on the same connection.
		executeSQLCommand( "drop table " + tableName );
	}
	
}
