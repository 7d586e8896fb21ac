/*
 * Connects the shared package database logic to Microsoft SQL Server through the static
 * MSSQLDatabase helpers. New ids come from the server routines nextvalue_<table>. Active package
 * version numbers and folder ids both draw from MXCSINSTFOLID, group ids from MXCSINSTGRPID, and
 * package id blocks from MXCSINSTPKGID, whose identity increment gives the block size. SQL errors
 * are mapped by MSSQLDatabase, and package content is inserted into MXCSINSTBLOBS as
 * LONGVARBINARY.
 */
package de.dorrevia.mtext.docstore.storage.mssql;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.DatabaseConnection;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * The class <code>MSSQLPackageDatabase</code> represents the package database in case of using MS SQL Server. 
 */
public class MSSQLPackageDatabase extends PowerfulPackageDatabase implements PackageDatabase
{
   /**
    * Cached identity increment of MXCSINSTPKGID. It is -1 until first read and is read again while
    * it is zero or less.
    */
   protected int mReservedIDsNumber = -1;
   
   /**
    * Construct a MSSQLPackageDatabase. 
    * @param connection the connection wrapper to the database. 
    * @param log the associated logger. 
    */
   public MSSQLPackageDatabase(DatabaseConnection connection, ILogger log)
   {
      super(connection, log);
   }
   
   /**
    * Construct a MSSQLPackageDatabase. 
    * @param dataSource the data source to use. 
    * @param log the associated logger. 
    */
   public MSSQLPackageDatabase(DataSource dataSource, ILogger log)
   {
      super(dataSource, log);
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonDatabase#getExceptionType(java.sql.SQLException)
    */
   protected CommonDatabase.SQLExceptionType getExceptionType(SQLException e)
   {
      // Only duplicate-key errors 2601 and 2627 map to RECORD_ALREADY_EXISTS; every other error is
      // UNKNOWN.
      return MSSQLDatabase.getExceptionType(e);
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase#generateNewActivePackageVersionNr()
    */
   public long generateNewActivePackageVersionNr() throws SeriousStorageException
   {
      try
      {
         // Shares the MXCSINSTFOLID sequence with generateNewFolderId, so version numbers and
         // folder ids are drawn from one series.
         return MSSQLDatabase.generateNewID(this, "MXCSINSTFOLID");
      }
      catch (java.sql.SQLException except)
      {
         handleSeriousSQLException(except);
         // handleSeriousSQLException always throws, so this -1 only satisfies the compiler.
         return -1;
      }
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase#generateNewFolderId()
    */
   public long generateNewFolderId() throws SeriousStorageException
   {
      try
      {
         return MSSQLDatabase.generateNewID(this, "MXCSINSTFOLID");
      }
      catch (java.sql.SQLException except)
      {
         handleSeriousSQLException(except);
         return -1;
      }
   }

   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase#getNextPackageGroupId()
    */
   public long getNextPackageGroupId() throws SeriousStorageException
   {
      try
      {
         // Group ids have a sequence of their own, MXCSINSTGRPID.
         return MSSQLDatabase.generateNewID(this, "MXCSINSTGRPID");
      }
      catch (java.sql.SQLException except)
      {
         handleSeriousSQLException(except);
         return -1;
      }
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonPackageDatabase#getNumberOfReservedIds()
    */
   public long getNumberOfReservedIds() throws SeriousStorageException
   {
      try
      {
         // Reads IDENT_INCR of MXCSINSTPKGID once. With an increment of 50, for example, each
         // value from reserveNewPackageIds is reported as 50 reserved ids.
         if (mReservedIDsNumber <= 0)
            mReservedIDsNumber = MSSQLDatabase.getSequenceIncrement(this, "MXCSINSTPKGID");
      }
      catch (SQLException except)
      {
         handleSeriousSQLException(except);
      }
      // If the lookup failed, the handler has already thrown, so the value here is either cached
      // or freshly read.
      return mReservedIDsNumber;
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonPackageDatabase#reserveNewPackageIds()
    */
   public long reserveNewPackageIds() throws SeriousStorageException
   {
      try
      {
         // Draws from MXCSINSTPKGID, the sequence whose increment getNumberOfReservedIds reports.
         return MSSQLDatabase.generateNewID(this, "MXCSINSTPKGID");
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
      // A retry after reconnecting happens only for SQL state HY010.
      return MSSQLDatabase.shouldRetryStatement(except);
   }
   
   //[findbugs] Plain and constant SQL String is used, nothing to find here (It's ok to use table name concatenation, no data synchronization is performed)
   @SuppressFBWarnings(value =
   { "SQL", "SECSQLIJDBC" }, justification = "Plain and constant SQL String is used, no data synchronized (Table name concatenation OK)")
   protected void storeContentDBSpecific(long packageId, InputStream input, Compression compress, int attemptNumber) throws IOException, ZipException, SQLException, SeriousStorageException
   {
      Connection jdbconn = getJDBConnection();
      // The text from getEmptyString(attemptNumber) precedes the prefixed table name. The columns
      // take the package id, the compression flag and the data.
      PreparedStatement prepared = jdbconn.prepareStatement("insert into "+getEmptyString(attemptNumber)+getDatabasePrefix()+"MXCSINSTBLOBS" + 
                                                            "     " + 
                                                            "(IPBIDENT,      IPBCOMPRESSION,      IPBDATA)" + 
                                                            "   values (?, ?, ?) ");
      try
      {
         prepared.setLong(1, packageId);
         prepared.setInt(2, compress.getFlag());
         // A null stream stores SQL NULL. Otherwise the stream is bound with length -1 instead of
         // a length taken from the stream.
         if(input == null)
            prepared.setNull(3, Types.LONGVARBINARY);
         else
            prepared.setBinaryStream(3, input, -1);
         // Exactly one row must be inserted; any other count raises SeriousStorageException.
         int result = prepared.executeUpdate();
         if(result != 1)
            throw new SeriousStorageException("Insertion of package content failed (" + result + " records updated).");
      }
      finally
      {
          // The statement is closed on every path, including when the count check throws.
          prepared.close();
      }
   }
}
