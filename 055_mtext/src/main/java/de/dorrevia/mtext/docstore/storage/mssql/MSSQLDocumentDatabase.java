/*
 * Adapts the shared document database logic to Microsoft SQL Server. SQL errors are logged here
 * and then mapped to storage exceptions by the static MSSQLDatabase helpers. New ids come from the
 * server routines nextvalue_<table>, called with the database prefix. The size of a document id
 * block is the identity increment of MXCSDOCID. Queries are limited with TOP and blobs are bound
 * as LONGVARBINARY. Id lists go through a '#' temporary table, which prepareTemporaryTable creates
 * and fills and disposeTemporaryTable drops. The package database is built on first request and
 * shares this object's connection.
 */
package de.dorrevia.mtext.docstore.storage.mssql;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ExtendedQuery;
import de.dorrevia.mtext.docstore.storage.LimitAmountStrategy;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PackageDatabaseProvider;
import de.dorrevia.mtext.docstore.storage.PowerfulDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.PreparedStatementFactory;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;

import javax.sql.DataSource;

/**
 * The class <code>MSSQLDocumentDatabase</code> represents the document database if Microsoft SQL Server is used. 
 */
public class MSSQLDocumentDatabase extends PowerfulDocumentDatabase implements PackageDatabaseProvider
{
   /**
    * Null until getPackageDatabase first runs, then reused by every later call.
    */
   protected MSSQLPackageDatabase mPackageDatabase = null;
   /**
    * Cached identity increment of MXCSDOCID. It starts at -1 and is read again as long as it is
    * zero or less.
    */
   protected int mReservedIDsNumber = -1;
   
   /**
    * Construct a MSSQLDocumentDatabase. 
    * @param dataSource the data source to use. 
    * @param log the associated logger. 
    */
   public MSSQLDocumentDatabase(DataSource dataSource, ILogger log)
   {
      super(dataSource, log);
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonDatabase#handleSQLExceptionCarefully(java.sql.SQLException, de.dorrevia.mtext.docstore.storage.CommonDatabase.SQLExceptionType[])
    */
   @Override
   public void handleSQLExceptionCarefully(SQLException except, CommonDatabase.SQLExceptionType... suppressLogging) throws NotAllowedException, SeriousStorageException
   {
      // Logging has to happen first because the MSSQLDatabase handler always throws. It throws
      // RecordAlreadyExistsException for error 2601 or 2627, InvalidReferenceException for 547,
      // and otherwise falls through to the serious mapping.
      logSqlException(except, suppressLogging);
      MSSQLDatabase.handleSQLExceptionCarefully(except);
   }

   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonDatabase#handleSeriousSQLException(java.sql.SQLException, de.dorrevia.mtext.docstore.storage.CommonDatabase.SQLExceptionType[])
    */
   public void handleSeriousSQLException(SQLException except, CommonDatabase.SQLExceptionType... suppressLogging) throws SeriousStorageException
   {
      // Logs the error, then lets MSSQLDatabase throw: ConnectionLostException for error 233,
      // DeadlockDetectedException for 1205 or 1222, and SeriousStorageException for anything else.
      logSqlException(except, suppressLogging);
      MSSQLDatabase.handleSeriousSQLException(except);
   }

   @Override
   protected SQLExceptionType getExceptionType(SQLException e)
   {
      // Only duplicate-key errors 2601 and 2627 are classified; every other error is UNKNOWN.
      return MSSQLDatabase.getExceptionType(e);
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulBasicDatabase#generateNewFolderId()
    */
   public long generateNewFolderId() throws SeriousStorageException
   {
      try
      {
         // Executes {? = call <prefix>nextvalue_MXCSFOLID} and returns its BIGINT output.
         return MSSQLDatabase.generateNewID(this, "MXCSFOLID");
      }
      catch (java.sql.SQLException except)
      {
         handleSeriousSQLException(except);
         // Never returned in practice, since handleSeriousSQLException always throws; the value
         // only satisfies the compiler.
         return -1;
      }
   }

   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.BasicDocumentDatabase#generateNewEraserId()
    */
   public long generateNewEraserId() throws SeriousStorageException
   {
      try
      {
         // Eraser ids come from their own sequence, MXCSERID.
         return MSSQLDatabase.generateNewID(this, "MXCSERID");
      }
      catch (java.sql.SQLException except)
      {
         handleSeriousSQLException(except);
         return -1;
      }
   }

   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.BasicDatabase#getNumberOfReservedIds()
    */
   public long getNumberOfReservedIds() throws SeriousStorageException
   {
      try
      {
         // Reads IDENT_INCR of MXCSDOCID, which is the table that reserveNewDocumentIds draws
         // from. For example, an increment of 50 is reported as 50 reserved ids per draw.
         if (mReservedIDsNumber <= 0)
            mReservedIDsNumber = MSSQLDatabase.getSequenceIncrement(this, "MXCSDOCID");
      }
      catch (SQLException except)
      {
         handleSeriousSQLException(except);
      }
      // A failed lookup has already thrown, so the value returned here is either cached or freshly
      // read.
      return mReservedIDsNumber;
   }

   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.BasicDatabase#isRecordAlreadyExistsException(java.sql.SQLException)
    */
   protected boolean isRecordAlreadyExistsException(SQLException exception)
   {
      return MSSQLDatabase.isRecordAlreadyExistsException(exception);
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.BasicDatabase#isDeadlockDetectedException(java.sql.SQLException)
    */
   protected boolean isDeadlockDetectedException(SQLException exception)
   {
      // Only error 1205 counts as a deadlock here. handleSeriousSQLException, however, also maps
      // lock timeout 1222 to DeadlockDetectedException.
      return MSSQLDatabase.isDeadlockDetectedException(exception);
   }

   /**
    * Strategy for limiting amount in query. 
    */
   private static class MSSQLLimitAmountStrategy extends LimitAmountStrategy
   {
      @Override
      protected void addResultLimitInSelect(ExtendedQuery query, int amountLimit)
      {
         // SQL Server limits rows with TOP n right after SELECT, so a limit of 100 adds 'top 100
         // '. A limit of zero or less adds nothing and leaves the query unlimited.
         if(amountLimit > 0)
         {
            query.addQueryPart("top ");
            query.addQueryPart(String.valueOf(amountLimit));
            query.addQueryPart(" ");
         }
      }
      
      /**
       * TOP inside the select list is enough, so no clause is added after or before the select.
       */
      @Override
      protected void addResultLimitPostSelect(ExtendedQuery query, int amountLimit)
      {
      }

      @Override
      protected void addResultLimitPreSelect(ExtendedQuery query, int amountLimit)
      {
      }
   }

   @Override
   protected PreparedStatementFactory createPreparedStatementFactory()
   {
      // Gives the shared statement factory the TOP-based limit strategy and the LONGVARBINARY blob
      // type.
      return new PreparedStatementFactory()
      {
         protected LimitAmountStrategy createLimitAmountStrategy()
         {
            return new MSSQLLimitAmountStrategy();
         }
         
         @Override
         protected int getBlobType()
         {
            return Types.LONGVARBINARY;
         }
      };
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.BasicDatabase#reserveNewDocumentIds()
    */
   public long reserveNewDocumentIds() throws SeriousStorageException
   {
      try
      {
         // Draws from MXCSDOCID, the sequence whose increment getNumberOfReservedIds reports as
         // the block size.
         return MSSQLDatabase.generateNewID(this, "MXCSDOCID");
      }
      catch (SQLException except)
      {
         handleSeriousSQLException(except);
         return -1;
      }
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonDatabase#shouldRetryStatement(java.sql.SQLException)
    */
   protected boolean shouldRetryStatement(SQLException except)
   {
      // A retry after reconnecting happens only for SQL state HY010, the function sequence error.
      return MSSQLDatabase.shouldRetryStatement(except);
   }
   
   //[findbugs] Plain and constant SQL String is used, nothing to find here (It's ok to use table name concatenation, no data synchronization is performed)
   @SuppressFBWarnings(value =
   { "SQL", "SECSQLIJDBC" }, justification = "Plain and constant SQL String is used, no data synchronized (Table name concatenation OK)")
   protected void storePreviewDBSpecific(long documentId, long versionNum, InputStream input, Compression compress, int attemptNumber)
                                                                     throws SeriousStorageException, SQLException, IOException
   {
      Connection jdbconn = getJDBConnection();
      // The text from getEmptyString(attemptNumber) goes right after 'insert into', ahead of the
      // prefixed table name.
      PreparedStatement prepared = jdbconn.prepareStatement("insert into "+getEmptyString(attemptNumber)+getDatabasePrefix()+"MXCSMODPREVIEW" + 
                                                            "     " + 
                                                            "(MPDOCIDENT,      MPDOCVERSION,      MPCOMPRESSION,      MPDATA)" + 
                                                            "   values (?, ?, ?, ?) ");
      try
      {
         prepared.setLong(1, documentId);
         prepared.setLong(2, versionNum);
         prepared.setInt(3, compress.getFlag());
         // A null stream stores SQL NULL as LONGVARBINARY. Otherwise the stream is bound with
         // length -1 rather than a size taken from the stream.
         if(input == null)
            prepared.setNull(4, Types.LONGVARBINARY);
         else
            prepared.setBinaryStream(4, input, -1);
         // Exactly one inserted row counts as success; any other count becomes a
         // SeriousStorageException.
         int result = prepared.executeUpdate();
         if(result != 1)
            throw new SeriousStorageException("Insertion of model preview failed (" + result + " records updated).");
      }
      finally
      {
          // The statement is closed on every path, including when the row-count check throws.
          prepared.close();
      }
   }

   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PackageDatabaseProvider#getPackageDatabase()
    */
   public PackageDatabase getPackageDatabase()
   {
      // Built once: it shares this object's connection wrapper and copies the current prefix. A
      // prefix set here later is not passed on.
      if(mPackageDatabase == null)
      {
         mPackageDatabase = new MSSQLPackageDatabase(mConnection, getLog());
         mPackageDatabase.setDatabasePrefix(mDatabasePrefix);
      }

      return mPackageDatabase;
   }
   
   @Override
   protected void storeOfflinePrintDBSpecific(long printId, String destination, String docName, String description, int contentTypeValue, Compression compress,
         InputStream input) throws SeriousStorageException, SQLException, IOException
   {
      // Offline prints cannot be stored with SQL Server; every call fails with
      // UnsupportedOperationException.
      throw new UnsupportedOperationException("Method storeOfflinePrintDBSpecific not implemented for MSSQL database.");
   }
   
   @Override
   public Date getServerTime()
   {
      // Passes the SQL expression CURRENT_TIMESTAMP to the shared getServerTime, so the time comes
      // from the database server.
      return getServerTime("CURRENT_TIMESTAMP");
   }   
      
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulBasicDatabase#getTemporaryTableName(java.util.Iterator)
    */
   protected String getTemporaryTableName(Iterator<Long> values)
   {
      // The '#' prefix makes the table a temporary table in MSSQL
      return getDatabasePrefix()+"#MXCSTEMP_LONG";
   }
   
   /**
    * Creates one bigint column VALUE. With a prefix of 'dbo.', for example, this yields 'create
    * table dbo.#MXCSTEMP_LONG(VALUE bigint not null)'.
    */
   protected String getTemporaryTableCreateStatement(String tableName)
   {
      return "create table "+tableName+"(VALUE bigint not null)";
   }

   @SuppressFBWarnings(value =
   { "SQL", "SECSQLIJDBC" }, justification = "Plain and constant SQL String is used")
   protected String prepareTemporaryTable(Iterator<Long> values) throws SeriousStorageException
   {
      // The name does not depend on the values, so every call uses the same table. A table left
      // from an earlier call has to be dropped through disposeTemporaryTable before this create
      // can succeed.
      String tableName = getTemporaryTableName(values);
      try
      {
         // create a temporary table and insert all values
         Statement statement = getJDBConnection().createStatement();
         try
         {
            // The table must exist before fillTemporaryTable inserts into it. The create statement
            // is closed whether or not it succeeds.
            statement.execute(getTemporaryTableCreateStatement(tableName));
         }
         finally
         {
            statement.close();
         }
         fillTemporaryTable(tableName, values); 
      }
      catch (final SQLException except)
      {
         handleSeriousSQLException(except);
         // Not reached in practice: the handler always throws, so callers get an exception rather
         // than null.
         return null;
      }
      return tableName;
   }

   protected void disposeTemporaryTable(String tableName) throws SeriousStorageException, SQLException
   {
      // Dropping the table frees its fixed name for the next prepareTemporaryTable.
      executeSQLCommand("drop table " + tableName);
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulBasicDatabase#fillTemporaryTable(java.lang.String, java.util.Iterator)
    */
   protected void fillTemporaryTable(String tableName, Iterator<Long> values) throws SeriousStorageException, SQLException
   {
      // SQL Server uses the shared multi-row insert to fill the temporary table.
      fillTemporaryTableMultiRow(tableName, values);
   }
}
