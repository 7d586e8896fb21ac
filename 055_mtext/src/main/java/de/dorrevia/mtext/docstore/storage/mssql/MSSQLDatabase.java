package de.dorrevia.mtext.docstore.storage.mssql;

import de.dorrevia.jdbc.pool.JdbcConnectionPoolResultSet;
import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ConnectionLostException;
import de.dorrevia.mtext.docstore.storage.DeadlockDetectedException;
import de.dorrevia.mtext.docstore.storage.InvalidReferenceException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.SqlExecutionException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class <code>MSSQLDatabase</code> represents specialities of the database in case of using MSSQL Server as database.
 */
public class MSSQLDatabase
{

   /**
    * A null SQL state is treated as a failure of unknown cause and raised as an exception, so
    * callers never receive null.
    */
   protected static String checkSQLState(SQLException except) throws SeriousStorageException
   {
      String sqlState = except.getSQLState();
      if (sqlState == null)
      {
         throw new SqlExecutionException("Database failed because of unknown reason (SQL state is null).", except);
      }
      return sqlState;
   }

   /**
    * The order matters: duplicate key first, then error 547 for a foreign key, then the serious
    * handler. Every path throws, so this method never returns normally.
    */
   public static void handleSQLExceptionCarefully(SQLException except) throws NotAllowedException, SeriousStorageException
   {
      if (isRecordAlreadyExistsException(except))
      {
         throw new RecordAlreadyExistsException("Record with the same primary key already exists.", except);
      }
      final int errorCode = except.getErrorCode();
      if (errorCode == 547)
      {
         throw new InvalidReferenceException("Operation failed because of foreign key.", except);
      }
      handleSeriousSQLException(except);
   }

   public static CommonDatabase.SQLExceptionType getExceptionType(SQLException e)
   {
      if (isRecordAlreadyExistsException(e))
      {
         return CommonDatabase.SQLExceptionType.RECORD_ALREADY_EXISTS;
      }
      return CommonDatabase.SQLExceptionType.UNKNOWN;
   }

   /**
    * Every branch throws, so code after a call to this method runs only for the compiler's sake.
    */
   public static void handleSeriousSQLException(SQLException except) throws SeriousStorageException
   {
      final int errorCode = except.getErrorCode();
      switch (errorCode)
      {
         // Error 233 is mapped to ConnectionLostException, so callers can tell a broken connection
         // from other failures.
         case 233:
         {
            throw new ConnectionLostException("Connection to database has been broken or lost.", except);
         }
         case 1205:
         case 1222:
         {
            // 1205: [Microsoft][SQLServer 2000 Driver for JDBC][SQLServer]Transaction (Process ID 53) was deadlocked on
            // lock resources with another process and has been chosen as the deadlock victim. Rerun the transaction. 
            // 1222: [Microsoft][SQLServer 2000 Driver for JDBC][SQLServer]Lock request time out period exceeded. 
            throw new DeadlockDetectedException("Deadlock detected/required data are locked by database engine.", except);
         }
         default:
         {
            throw new SeriousStorageException("Database failed.", except);
         }
      }
   }

   @SuppressFBWarnings(value =
   { "SQL", "SECSQLIJDBC" }, justification = "Plain and constant String is used")
   protected static long generateNewID(CommonDatabase database, String tableName) throws SQLException, SeriousStorageException
   {
      String prefix = database.getDatabasePrefix();
      // Builds a JDBC escape call to a per-table function. Prefix "dbo." and table "MXCSFOLID"
      // give "{? = call dbo.nextvalue_MXCSFOLID}".
      CallableStatement callable = database.getJDBConnection().prepareCall("{? = call " + prefix + "nextvalue_" + tableName + "}");
      try
      {
         callable.registerOutParameter(1, java.sql.Types.BIGINT);
         callable.execute();
         try
         {
            // The out parameter is read first. The remaining results are drained in the finally
            // block afterwards.
            return callable.getLong(1);
         }
         finally
         {
            MSSQLDatabase.closeAllResults(callable);
         }
      }
      finally
      {
         callable.close();
      }
   }

   /**
    * Walks every result the procedure produced. Result sets of the connection pool class are left
    * open; close failures on others are ignored. The loop ends only when there are no more result
    * sets and the update count is -1.
    */
   protected static void closeAllResults(CallableStatement callable) throws SQLException
   {
      ResultSet result = null;
      do
      {
         result = callable.getResultSet();
         if ((result != null) && !(result instanceof JdbcConnectionPoolResultSet))
         {
            try
            {
               result.close();
            }
            catch (SQLException except)
            {
               // Failures on closing are ignored. 
            }
         }
      }
      while (callable.getMoreResults() || callable.getUpdateCount() >= 0);
   }

   @SuppressFBWarnings(value =
   { "SQL", "SECSQLIJDBC" }, justification = "Plain and constant String is used")
   protected static int getSequenceIncrement(CommonDatabase database, String tableName) throws SQLException, SeriousStorageException
   {
      String prefix = database.getDatabasePrefix();      
      // IDENT_INCR returns the step of the table's identity column, which callers use as the
      // number of ids in one reserved block.
      final PreparedStatement prepared = database.getJDBConnection().prepareStatement("select IDENT_INCR('"+prefix+tableName+"') as INCREMENT");
      try
      {
         ResultSet result = prepared.executeQuery();
         try
         {
            // A missing row means the increment is unknown. This is raised as an error instead of
            // returning 0.
            if(!result.next())
            {
               throw new SqlExecutionException("Increment of ID generated by "+tableName+" could not be obtained.");
            }
            return result.getInt(1);
         }
         finally
         {
            result.close();
         }
      }
      finally
      {
         prepared.close();
      }
   }
   
   /**
    * Is the given exceptions the result of the "Record exists"-case?
    * @param except the exception
    * @return <code>true</code> if record exists
    */
   static boolean isRecordAlreadyExistsException(SQLException except)
   {
      // [Microsoft][SQLServer 2000 Driver for JDBC][SQLServer]     Violation of UNIQUE KEY constraint 'PK_MXCPPSCATEGORY'. Cannot insert duplicate key in object 'MXCPPSCATEGORY'.
      // [Microsoft][SQLServer 2000 Driver for JDBC][SQLServer]     The statement has been terminated.
      final int errorCode = except.getErrorCode();
      // Both a unique index violation (2601) and a key constraint violation (2627) count as an
      // existing record.
      switch (errorCode)
      {
         case 2601: // Cannot insert duplicate key row in object '%.*ls' with unique index '%.*ls'
         case 2627: // Violation of %ls constraint '%.*ls'. Cannot insert duplicate key in object '%.*ls'.
            return true;
         default:
            return false;
      }
   }
   
   /**
    * Was it a deadlock exception?
    * @param except the exception
    * @return <code>true</code> if it was a deadlock exception
    */
   static boolean isDeadlockDetectedException(SQLException except)
   {
      // {call dbo.nextvalue_MXCSINSTFOLID}: [Microsoft][SQLServer 2000 Driver for JDBC][SQLServer]Transaction (Process ID 53) was deadlocked on lock resources with another process and has been chosen as the deadlock victim. Rerun the transaction.
      final int errorCode = except.getErrorCode();
      // Only 1205 counts here. The lock timeout 1222, which handleSeriousSQLException also maps to
      // DeadlockDetectedException, is not included.
      return (1205 == errorCode);
   }

   /**
    * Should the given exception cause to retry the last statement (after re-connecting)?
    * @param except the SQL exception that occurred
    * @return <code>true</code> if statement should be retried
    */
   protected static boolean shouldRetryStatement(SQLException except)
   {
      final String sqlState = except.getSQLState();
      // Only SQL state HY010 triggers a retry. A null state gives false.
      return "HY010".equals(sqlState);
   }

}
