package de.dorrevia.mtext.docstore.autoinit;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/** Executor of a single SQL statement.
  */
public class SQLProcessor
{
 private     Connection  mConnection = null;

 private     DatabaseAdapter   mAdapter = null;
 private     Context    mContext = null;


public SQLProcessor(DatabaseAdapter  vAdapter, Context  vContext)
{
 mAdapter = vAdapter;
 mContext = vContext;
}


public void   connect(DataSource  vDataSource)
 throws SQLException
{
 mConnection = vDataSource.getConnection();
 // Auto-commit is on, so every command takes effect on its own and a half-run script stays
 // applied.
 mConnection.setAutoCommit(true);
}


public void   close()
throws SQLException
{
 if (mConnection != null)
 {
  mConnection.close();
  mConnection = null;
 }
}


@SuppressFBWarnings("SQL_INJECTION_JDBC")
public void   executeSQLCommand(String  vCommand)
 throws SQLException
{
 // The statement is closed even when execution throws.
 Statement  aStatement = mConnection.createStatement();

 try
 {
  aStatement.execute(vCommand);
 }
 finally
 {
  aStatement.close();
 } // try/finally
}


/** Gets the path prefix for a specific stored data object (table).
  */
public static String  getPrefix(Context  vContext)
{
 String  aResult = vContext.getVariable(Variables.VAR_SCHEMA);

 // A null schema gives unqualified names; otherwise e.g. "mxcs" gives "mxcs.MXCSLOCKTABLE".
 aResult = (aResult == null)? "" : (aResult + ".");
 return aResult;
}


/** Obtains the database storage version that has been previously saved into the data store.
 * @return  The saved database storage version, 0 if no version row has been found, or -1 if the query failed.
  */
@SuppressFBWarnings("SQL_INJECTION_JDBC")
public int   getCurrentDatabaseVersion()
 throws SQLException
{
 try
 {
  Statement   aStatement = mConnection.createStatement();

  try
  {
   ResultSet   aResult = aStatement.executeQuery(mAdapter.getActualVersionQuery());

   try
   {
    // An empty result counts as version 0, which StorageCreator treats as storage to create.
    return aResult.next()? aResult.getInt(1) : 0;
   }
   finally
   {
    aResult.close();
   } // try/finally
  }
  finally
  {
   aStatement.close();
  } // try/finally
 }
 catch (SQLException  vExc)
 {
  // A failing query yields -1 instead of an exception; StorageCreator also treats this as storage
  // to create.
  return -1;
 } // try
}


/** Creates the lock table to prevent concurrent storage creations.
 * @return  Indicator whether saving a lock succeeded.
  */
public boolean   acquireLock()
 throws SQLException
{
 try
 {
  String  aLockTableName = mAdapter.getLockTableName();
  String  aTableName = getPrefix(mContext) + aLockTableName;

  // The table itself is the lock: creating it fails while it exists, so only one creator gets
  // true. Any SQL error counts as not acquired.
  executeSQLCommand("create table " + aTableName + " (keycolumn integer not null primary key)");
  return true;
 }
 catch (SQLException  vExc)
 {
  return false;
 } // try/catch
}


/** Removes the lock table.
 * @return  Indicator whether releasing a lock succeeded.
  */
public boolean   releaseLock()
 throws SQLException
{
 try
 {
  String  aLockTableName = mAdapter.getLockTableName();
  String  aTableName = getPrefix(mContext) + aLockTableName;

  executeSQLCommand("drop table " + aTableName);
  return true;
 }
 catch (SQLException  vExc)
 {
  return false;
 } // try/catch
}


/** Checks if a lock table has been found.
 * @return  Indicator whether a lock table exists.
  */
public boolean   checkLock()
 throws SQLException
{
 try
 {
  String  aLockTableName = mAdapter.getLockTableName();
  String  aTableName = getPrefix(mContext) + aLockTableName;

  // Only the existence of the table is tested; rows are not read.
  executeSQLCommand("select * from " + aTableName);
  return true;
 }
 catch (SQLException  vExc)
 {
  return false;
 } // try/catch
}


} // SQLProcessor
