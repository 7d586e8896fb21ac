package de.dorrevia.mtext.docstore.autoinit;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Wrapper around JDBC API which simplifies the automatic database creation and maintenance.
 */
public class SQLProcessor
{
  /**
   * Database connection used by all the operations.
   */
  private Connection mConnection;

  /**
   * Database adapter to be used.
   */
  private DatabaseAdapter mAdapter;

  /**
   * Context to operate with
   */
  private Context mContext;

  /**
   * Constructs the processor.
   * 
   * @param adapter Database adapter used by the processor.
   * @param context Context to operate with.
   */
  public SQLProcessor(DatabaseAdapter adapter, Context context)
  {
    mConnection = null;
    mAdapter = adapter;
    mContext = context;
  }

  /**
   * Open a connection to the database which is used for all operations.
   * 
   * @param source DataSource used to establish the connection.
   * @throws SQLException on any database operation failure.
   */
  public void connect(DataSource source) throws SQLException
  {
    mConnection = source.getConnection();
    // Each statement commits on its own. The lock table is visible to other connections at once,
    // and earlier script steps stay applied when a later one fails.
    mConnection.setAutoCommit(true);
  }

  /**
   * Closes the database connection initialized by {@link #connect(DataSource)}.
   * 
   * @throws SQLException on any database operation failure.
   */
  public void close() throws SQLException
  {
    if (mConnection != null) {
      mConnection.close();
      mConnection = null;
    }
  }

  /**
   * Perform the operation of executing a single arbitrary SQL statement passed as an argument. This is the basic
   * operation on the database, which is used by all others operations.
   * 
   * @param command SQL statement to be executed.
   * @throws SQLException on any database operation failure.
   */
  @SuppressFBWarnings("SQL_INJECTION_JDBC")
  public void executeSQLCommand(String command) throws SQLException
  {
    Statement statement = mConnection.createStatement();
    try {
      statement.execute(command);
    } finally {
      statement.close();
    }
  }

  /**
   * Obtain schema prefix to the name of resources in the configured schema.
   * 
   * @param context Context where the schema name can be found.
   * @return Prefix string to be joined with the resource (e.g. SAMPLE. or empty string)
   */
  public static String getPrefix(Context context)
  {
    String prefix = context.getVariable("${SCHEMA}");
    // Example: schema "SAMPLE" gives "SAMPLE.". No schema gives "", leaving table names
    // unqualified.
    prefix = prefix == null ? "" : (prefix + ".");
    return prefix;
  }

  /**
   * Obtain current database version. This information is stored in special table inside the database. The query is
   * returned by the {@link DatabaseAdapter#getActualVersionQuery()} method.
   * 
   * @return The version, 0 if no row was found, or -1 if the query failed.
   * @throws SQLException on any database operation failure.
   */
  @SuppressFBWarnings("SQL_INJECTION_JDBC")
  public int getCurrentDatabaseVersion() throws SQLException
  {
    // Any failure, such as a missing version table in an empty database, yields -1. StorageCreator
    // treats -1 like 0 and runs the create scripts.
    try {
      Statement statement = mConnection.createStatement();
      try {
        ResultSet results = statement.executeQuery(mAdapter.getActualVersionQuery());
        try {
          // Only the first column of the first row is read.
          return results.next() ? results.getInt(1) : 0;
        } finally {
          results.close();
        }
      } finally {
        statement.close();
      }
    }
    catch (SQLException exc) {
      return -1;
    }
  }

  /**
   * Try to acquire the lock for the maintaining operation on a database. The lock is implemented in a trivial way:
   * table creation operation will fail if the table with the same name already exists.
   * 
   * @return True if the lock table was created.
   * @throws SQLException on any database operation failure.
   */
  public boolean acquireLock() throws SQLException
  {
    // Any failure of the create, not only "table exists", is reported as lock not acquired.
    try {
      String lockTable = mAdapter.getLockTableName();
      String table = getPrefix(mContext) + lockTable;
      StringBuilder command = new StringBuilder();
      command.append("create table ");
      command.append(table);
      command.append(" (keycolumn integer not null primary key)");
      executeSQLCommand(command.toString());
      return true;
    }
    catch (SQLException exc) {
      return false;
    }
  }

  /**
   * Drop auxiliary table used as a lock.
   * 
   * @return True if the command was processed by the database.
   * @throws SQLException on any database operation failure.
   */
  public boolean releaseLock() throws SQLException
  {
    // A failed drop is not thrown. The table then stays, and other callers see the lock as held.
    try {
      String lockTable = mAdapter.getLockTableName();
      String table = getPrefix(mContext) + lockTable;
      StringBuilder command = new StringBuilder();
      command.append("drop table ");
      command.append(table);
      executeSQLCommand(command.toString());
      return true;
    }
    catch (SQLException exc) {
      return false;
    }
  }

  /**
   * Determine if the special lock table exists in the database.
   * 
   * @return True if the command was processed by the database.
   * @throws SQLException on any database operation failure.
   */
  public boolean checkLock() throws SQLException
  {
    // True means the select ran, i.e. the lock table still exists. Any failure reads as released.
    try {
      String lockTable = mAdapter.getLockTableName();
      String table = getPrefix(mContext) + lockTable;
      StringBuilder command = new StringBuilder();
      command.append("select * from ");
      command.append(table);
      executeSQLCommand(command.toString());
      return true;
    }
    catch (SQLException exc) {
      return false;
    }
  }

}
