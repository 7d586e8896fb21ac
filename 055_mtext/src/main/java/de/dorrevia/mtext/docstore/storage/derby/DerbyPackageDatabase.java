package de.dorrevia.mtext.docstore.storage.derby;

import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.DatabaseConnection;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.PackageDatabase;
import de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.util.debug.ILogger;
import de.dorrevia.mtext.util.gui.IProgressBar;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.ZipException;

import javax.sql.DataSource;

/**
 * The class <code>DerbyPackageDatabase</code> represents the PackageDatabase for the Derby database. 
 */
public class DerbyPackageDatabase extends PowerfulPackageDatabase implements PackageDatabase
{
   /**
    * Table names are appended to the database prefix in generateNewId. Folder ids and active
    * package version numbers both draw from this one table, so the two kinds of number share a
    * single sequence.
    */
   private static String FOLDER_IDS_TABLE_NAME = "MXCSINSFOLID";
   private static String PACKAGE_IDS_TABLE_NAME = "MXCSINSTPKGID";
   
   /**
    * Construct a DerbyPackageDatabase. 
    * @param connection the connection wrapper to the database. 
    * @param log the associated logger. 
    */
   DerbyPackageDatabase(DatabaseConnection connection, ILogger log)
   {
      super(connection, log);
   }

   /**
    * Construct a DerbyPackageDatabase. 
    * @param dataSource the data source to use. 
    * @param log the associated logger. 
    */
   DerbyPackageDatabase(DataSource dataSource, ILogger log)
   {
      super(dataSource, log);
   }
   
   /**
    * Generate a unique id for the given table. 
    * @param tableName the table
    * @return a new unique id. 
    * @throws SeriousStorageException if generating new id failed because of serious problem of database. 
    */
   private long generateNewId(String tableName) throws SeriousStorageException
   {
      try
      {
         // The identity table is addressed as prefix plus table name. With prefix "X." the folder
         // sequence is read from "X.MXCSINSFOLID".
         return DerbyDatabase.getNextIdentityValue(this, this.getDatabasePrefix() + tableName);
      }
      catch (SQLException except)
      {
         // The -1 is returned only if the handler returns without throwing. Callers must not use
         // it as an id.
         handleSeriousSQLException(except);
         return -1;
      }
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase#generateNewActivePackageVersionNr()
    */
   public long generateNewActivePackageVersionNr() throws SeriousStorageException
   {
      // Version numbers of active packages are taken from the folder id table
      return generateNewId(FOLDER_IDS_TABLE_NAME);
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase#generateNewFolderId()
    */
   public long generateNewFolderId() throws SeriousStorageException
   {
      return generateNewId(FOLDER_IDS_TABLE_NAME);
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.PowerfulPackageDatabase#getNextPackageGroupId()
    */
   public long getNextPackageGroupId() throws SeriousStorageException
   {
      return generateNewId(PACKAGE_IDS_TABLE_NAME);
   }

   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonPackageDatabase#getNumberOfReservedIds()
    */
   public long getNumberOfReservedIds() throws SeriousStorageException
   {
      // MXCSINSTPKGID steps by this number (DerbyCreatePackageTables.sql), so each value read starts a block.
      return 50;
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonPackageDatabase#reserveNewPackageIds()
    */
   public long reserveNewPackageIds() throws SeriousStorageException
   {
      // Package ids and package group ids share one identity table, so values from the two methods
      // never repeat each other.
      return generateNewId(PACKAGE_IDS_TABLE_NAME);
   }
   
   /**
    * Should the given exception cause to retry the last statement (after re-connecting)?
    * @param except the SQL exception that occurred
    * @return <code>true</code> if statement should be retried
    */
   protected boolean shouldRetryStatement(SQLException except)
   {
      // Derby never asks for a retry after reconnecting. Every SQL failure goes straight to the
      // exception handling.
      return false;
   }
   
   /*
    * (non-Javadoc)
    * @see de.dorrevia.mtext.docstore.storage.CommonDatabase#getExceptionType(java.sql.SQLException)
    */
   protected CommonDatabase.SQLExceptionType getExceptionType(SQLException e)
   {
      return DerbyDatabase.getExceptionType(e);
   }
   
   //[findbugs] Plain and constant SQL String is used, nothing to find here (It's ok to use table name concatenation, no data synchronization is performed)
   @SuppressFBWarnings(value =
   { "SQL", "SECSQLIJDBC" }, justification = "Plain and constant SQL String is used, no data synchronized (Table name concatenation OK)")
   protected void storeContentDBSpecific(long packageId, InputStream input, Compression compress, int attemptNumber) throws IOException, ZipException, SQLException, SeriousStorageException
   {
      Connection jdbconn = getJDBConnection();
      // The statement is prepared before the try block. If preparing fails there is nothing to
      // close, and the SQLException propagates to the caller.
      PreparedStatement prepared = jdbconn.prepareStatement("insert into "+getEmptyString(attemptNumber)+getDatabasePrefix()+"MXCSINSTBLOBS" + 
                                                            "     " + 
                                                            "(IPBIDENT,      IPBCOMPRESSION,      IPBDATA)" + 
                                                            "   values (?, ?, ?) ");
      try
      {
         prepared.setLong(1, packageId);
         prepared.setInt(2, compress.getFlag());
         // A null stream stores SQL NULL in the blob column rather than empty content.
         if(input == null)
            prepared.setNull(3, Types.BLOB);
         else
            prepared.setBinaryStream(3, input, input.available());
         int result = prepared.executeUpdate();
         // Exactly one row must be inserted. Any other count is reported as a serious storage
         // failure.
         if(result != 1)
            throw new SeriousStorageException("Insertion of package content failed (" + result + " records updated).");
      }
      finally
      {
          prepared.close();
      }
   }
   
   /**
    * Every table listed here is compressed in turn. The length also sets the progress range, one
    * step per table, so seven steps in all.
    */
   private static final String TABLES[] = 
   {
      "MXCSInstFolders",
      "MXCSInstPckgs",
      "MXCSInstBlobs",
      "MXCSPackageGroups",
      "MXCSINSFOLID",
      "MXCSINSTPKGID",
      "MXCSDERBYPKGSCHEMAVERSION"
   };

   /**
    * Compress content database. 
    * @param progress progress bar that should be updated. 
    * @throws NotAllowedException if some operations are not allowed and should not be executed
    * @throws SeriousStorageException if something bad happens with the database
    */
   public void compressDatabase(IProgressBar progress) throws NotAllowedException, SeriousStorageException
   {
      // The progress bar is optional. With null, compression runs without reporting.
      if(progress != null)
      {
         progress.setProgressRange(0, TABLES.length);
         progress.reset();
      }

     //[findbugs] Plain and constant SQL String is used, nothing to find here
      final String sqlstmt = "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 0)";
      Connection jdbConnection = getJDBConnection();
      CallableStatement cs;
      try
      {
         // One callable statement is reused for all tables. Only the table parameter changes
         // between calls.
         cs = jdbConnection.prepareCall(sqlstmt);
      }
      catch(SQLException e)
      {
         // If preparing fails and the handler does not throw, there is no statement to close, so
         // the method returns at once.
         handleSQLExceptionCarefully(e);
         return;
      }
      
      try
      {
         try
         {
            // Derby stores unquoted identifiers in upper case. Schema and table names are passed
            // as string values, so they are upper-cased to match the catalog; the mixed-case
            // entries in TABLES would otherwise not be found.
            cs.setString(1, getDatabaseSchema().toUpperCase());
            for(String table : TABLES)
            {
               cs.setString(2, table.toUpperCase());
               cs.execute();
               if(progress != null)
                  progress.progress(1);
            }
         }
         catch(SQLException e)
         {
            // The first failing table ends the loop. Later tables are not compressed and the
            // progress stays short of its range.
            handleSQLExceptionCarefully(e);
         }
      }
      finally
      {
         try
         {
            // The statement is closed in every case, even after a compression failure.
            cs.close();
         }
         catch(SQLException e)
         {
            handleSQLExceptionCarefully(e);
         }
      }
   }
}
