package de.dorrevia.mtext.docstore.storage.derby;

import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ConnectionLostException;
import de.dorrevia.mtext.docstore.storage.DeadlockDetectedException;
import de.dorrevia.mtext.docstore.storage.InvalidReferenceException;
import de.dorrevia.mtext.docstore.storage.LiteDocumentDatabase;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.SqlExecutionException;
import de.dorrevia.mtext.docstore.storage.TransactionIsolationLevel;
import de.dorrevia.mtext.docstore.storage.TruncationException;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;

import org.apache.derby.tools.ij;

/**
 * Class with static helper methods for Derby sessions.
 *
 *Actually, it is common for all derby schemas (PackageDB + LiteDocumentdb).
*/

@SuppressFBWarnings(value = {"SQL", "SECSQLIJDBC"})
public class DerbyDatabase
{
	// -----------------------------  CONSTANTS -------------------------------------
	/*
	* Reference values that determine the current version of the database schema
	* (LiteDocumentDB and PackageDB).
	*/
    public static final int DERBY_SCHEMA_VERSION = 61601;
    // Each schema version n is also the suffix of the update script UpdateDerbySchema_n.sql or
    // UpdateDerbyPackageSchema_n.sql that brings a schema to that version.
    public static final int DERBY_PACKAGE_SCHEMA_VERSION = 4;

	/** Unknown version of database. */
	public static final int UNKNOWN_VERSION_NUMBER = -1;
	
	// Both names are used with the database prefix in front. LiteDocumentDatabase uses the first,
	// every other database the second.
	public static final String DERBY_SCHEMA_VERSION_TABLE_NAME = "MXCSDERBYSCHEMAVERSION";
	public static final String DERBY_PACKAGEDB_SCHEMA_VERSION_TABLE_NAME = "MXCSDERBYPKGSCHEMAVERSION";
	
	// Must be sorted! Last one marks the highest Derby version number so far
	private static final int[] DERBY_SCHEMA_VERSION_RANGES =
	{
		1,
		6500,
		6600,
		6700,
		61200,
		61400,
		61500,
		61600
	};

	// ---------------------------------- METHODS --------------------------------------
	/**
	 * This method returns the id of a dataset, which has just been inserted into the table.
	 *
	 * @param database The LiteDocumentDatabase, in which the SQL commands are to be executed.
	 * @param tableName The table, in which the dataset has been inserted.
	 *
	 * @return The id of the dataset, that has just been inserted.
	 *
	 * @throws SQLException
	 * @throws SeriousStorageException
	 */
	protected static long getNextIdentityValue(CommonDatabase database, String tableName) throws SQLException, SeriousStorageException
	{
		long id = 0;
		Statement statement = database.getJDBConnection().createStatement();
		/*
		*1. The table is locked in exclusive mode.
		*2. A dummy row is inserted, using DEFAULT to generate the new id.
		*3. The generated id is read back.
		*4. The dummy row is deleted again; the identity stays forwarded.
		*The locks are released when the transaction is committed.
		*/
		PreparedStatement stmLockTb = database.getJDBConnection().prepareStatement("LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");
		try
		{
			stmLockTb.executeUpdate();
			// The table must have a single column, the identity. DEFAULT makes Derby assign its
			// next value.
			PreparedStatement stmInsertID = database.getJDBConnection().prepareStatement("insert into "+tableName+" VALUES (DEFAULT)");
			try
			{
				stmInsertID.executeUpdate();
				// IDENTITY_VAL_LOCAL is per connection, so it holds the value just assigned here.
				// The query yields one row per table row, and only the first is read.
				ResultSet result = statement.executeQuery("select IDENTITY_VAL_LOCAL() from " + tableName);
				try
				{
					if ( result.next())
					{
						id = result.getLong(1);
					}
					else
					{
						throw new SqlExecutionException("New unique ID generating failed.");
					}
				}
				finally
				{
					result.close();
				}

				statement.executeUpdate("delete from " + tableName + " where ID=" + id);
			}
			finally
			{
				stmInsertID.close();
			}
			return id;
		}
		finally
		{
			stmLockTb.close();
			statement.close();
		}
	}

	/**
	 * Check database schema for LiteDocumentdb and PackageDB.
	 *
	 * @param database     Database connection
	 *
	 *@return the version of the database is returned (could be unknown (-1))
	 *
	 *@throws SeriousStorageException
	 * @throws SQLException
	 */
	public static int ensureDatabaseSchema(CommonDatabase database) throws SeriousStorageException, SQLException
	{
		boolean commit = false;
		int locCurrentDerbyDBVersion = UNKNOWN_VERSION_NUMBER;

		// First transaction: read the version and, if it is unknown, create the version table and
		// the schema.
		database.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
		SQLNonTransientConnectionException connectionException = null;
		try
		{
			locCurrentDerbyDBVersion = getCurrentSchemaVersion(database);
			// Unknown covers a missing version table, an empty one, and any error while reading
			// it.
			if (locCurrentDerbyDBVersion == UNKNOWN_VERSION_NUMBER)
			{
				// This lock only orders threads of this JVM. If another process creates the table
				// first, CREATE TABLE fails and the SQLException branch below reads the version
				// again.
				synchronized (DerbyDatabase.class)
				{
					try
					{
						createSchemaVersionTable(database);
						createEmptySchema(database);
					}
					catch (SQLNonTransientConnectionException e)
					{
						// Kept so the finally block can rethrow it even when closing the
						// transaction throws a different exception.
						connectionException = e;
						throw e;
					}
					catch (SQLException e)
					{
						// Perhaps we didn't get the lock - check again
						locCurrentDerbyDBVersion = getCurrentSchemaVersion(database);
					}
					// Also reached after a caught SQLException, so the transaction is committed in
					// that case too.
					commit = true;
				}
			}
		}
		finally
		{
			try
			{
				// commit is still false whenever the block above was left by an exception.
				database.closeTransaction(commit);
				if (connectionException != null)
				{
					// Throw this exception again since transaction can usually ignore it
					throw connectionException;
				}
			}
			catch (Exception e)
			{
				// Transaction threw exception
				if (connectionException != null)
				{
					// A connection failure takes precedence over any exception from closing the
					// transaction. A wrapped SQLNonTransientConnectionException is unwrapped
					// below.
					throw connectionException;
				}
				else if (e.getCause() instanceof SQLNonTransientConnectionException)
				{
					// Just rethrow exception considering the unpredictable cause
					throw (SQLNonTransientConnectionException) e.getCause();
				}
				else
				{
					throw e;
				}
			}
		}

		// Second transaction: run the update scripts. The flag is reset so that a failure there is
		// not committed.
		commit = false;
		database.startTransaction(TransactionIsolationLevel.COMMITTED_READ);
		try
		{
			synchronized (DerbyDatabase.class)
			{
				// On false, the version read in the first transaction is returned, which may still
				// be -1.
				if (checkCurrentDerbySchemaVersion(database))
					locCurrentDerbyDBVersion = database instanceof LiteDocumentDatabase ? DERBY_SCHEMA_VERSION : DERBY_PACKAGE_SCHEMA_VERSION;
				commit = true;
			}
		}
		finally
		{
			database.closeTransaction(commit);
		}
		
		return locCurrentDerbyDBVersion;
	}

	/**
	* Get current version of Derby schema.
	*
	* @param database CommonDatabase containing the version information.
	*
	* @return Current version of schema or UNKNOWN_VERSION_NUMBER if version cannot be deduced from database.
	*@throws SQLException
	 *@throws SeriousStorageException
*/
	public static int getCurrentSchemaVersion(final CommonDatabase database) throws SQLException, SeriousStorageException
	{
		Statement statement = database.getJDBConnection().createStatement();
		try
		{
			final String tableName = database instanceof LiteDocumentDatabase ? DERBY_SCHEMA_VERSION_TABLE_NAME : DERBY_PACKAGEDB_SCHEMA_VERSION_TABLE_NAME;
			// Only the first row is read. FOR UPDATE requests update locks on the version row.
			ResultSet result = statement.executeQuery("select VERSIONNUMBER from " + database.getDatabasePrefix() + tableName +
				" FOR UPDATE OF VERSIONNUMBER");
			if ( !result.next())
				return UNKNOWN_VERSION_NUMBER;
			return result.getInt(1);
		}
		catch (SQLException e)
		{
			// Any SQL error, such as a missing table, becomes UNKNOWN_VERSION_NUMBER instead of
			// being thrown.
			return UNKNOWN_VERSION_NUMBER;
		}
		finally
		{
			statement.close();
		}
	}

	/**
	 * Create schema version table.
	 *
	 * @param database Database connection
	 *
	 * @throws SQLException
	 */
	public static void createSchemaVersionTable(final CommonDatabase database) throws SQLException, SeriousStorageException
	{
		Statement statement = null;
		try
		{
			statement = database.getJDBConnection().createStatement();

			// That's no problem if the schema already exists
			try
			{
				statement.executeUpdate("CREATE SCHEMA MXCS");
			}
			catch (SQLException e)
			{
			}

			final String tableName = database instanceof LiteDocumentDatabase ? DERBY_SCHEMA_VERSION_TABLE_NAME : DERBY_PACKAGEDB_SCHEMA_VERSION_TABLE_NAME;
			// Throws if the table already exists. ensureDatabaseSchema then reads the version
			// again, and createEmptySchema is not run.
			statement.executeUpdate("create table " + database.getDatabasePrefix() + tableName + " (" + "  VERSIONNUMBER Integer NOT NULL)");
		}
		finally
		{
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * Returns if the SQL exception has been caused by a record already exists exception, which occurs while inserting a record (or setting the primary key in any way like
	 * updating/insert with primary key).
	 *
	 * @param except The exception while executing an SQL statement
	 *
	 * @return A boolean value if the statement has been caused by a record already exists exception
	 */
	public static boolean isRecordAlreadyExistsException(SQLException except)
	{
		String sqlState = except.getSQLState();
		// equals is called on the literal, so a null SQL state gives false instead of throwing.
		// 23505 is the standard SQLSTATE for a duplicate key.
		return "23505".equals(sqlState); //$NON-NLS-1$
	}

	/**
	 * Check, if a SQL state is null and return the SQL state, if it is not null.
	 *
 * @param except The SQL exception
	 *
	 * @return SQL state of the passed exception
	 *
	 *@throws SeriousStorageException
	 */
	protected static String checkSQLState(SQLException except) throws SeriousStorageException
	{
		String sqlState = except.getSQLState();
		// Callers can rely on a non-null state when comparing with equals.
		if (sqlState == null)
			throw new SqlExecutionException("Database failed because of unknown reason (SQL state is null).", except);
		return sqlState;
	}

	/**
	 * This method handles SQL exceptions that don't break the connection.
	 *
	 * @param except The cause of the statement exceptions.
	 *
	 * @throws NotAllowedException This is the best exception candidate, we can throw here. It doesn't matter, if we throw the exact derived instance of it.
	 * @throws SeriousStorageException If we have a more serious local problem.
	 */
	public static void handleSQLExceptionCarefully(SQLException except) throws NotAllowedException, SeriousStorageException
	{
		String sqlState = checkSQLState(except);
		/*
		 * Violation of primary key constraint. SQLState is: 23505.
		 */
		if (sqlState.equals("23505")) //$NON-NLS-1$
			throw new RecordAlreadyExistsException("Record with the same primary key already exists.", except); //$NON-NLS-1$
		/*
		 * Foreign key constraint was violated.
		 */
		else if (sqlState.equals("23001")) //$NON-NLS-1$
			throw new InvalidReferenceException("Operation failed because of foreign key.", except); //$NON-NLS-1$
		/*
		 * A value is too long to fit in its designated column.
		 */
		else if (sqlState.equals("22001")) //$NON-NLS-1$
			throw new TruncationException("Value too long", except); //$NON-NLS-1$

		// Every other state is passed on. This method never returns normally, because
		// handleSeriousSQLException always throws.
		handleSeriousSQLException(except);
	}

	/**
	 * Get the exception type as known by CommonDatabase. This information can be used to handle cases where the exception is thrown e.g. because of concurrency issues.
	 *
	 * @param e The cause of the statement exception
	 *
	 * @return The exception type
	 */
	public static CommonDatabase.SQLExceptionType getExceptionType(SQLException e)
	{
		String sqlState = e.getSQLState();
		// Null-safe in the same way as isRecordAlreadyExistsException. Only 23505 is told apart.
		return "23505".equals(sqlState) ? CommonDatabase.SQLExceptionType.RECORD_ALREADY_EXISTS : CommonDatabase.SQLExceptionType.UNKNOWN; //$NON-NLS-1$
	}

	/**
	 * This method handles SQL exceptions, in which case the connection with the database has been broken or lost anyhow.
	 *
	 * @param except The cause of the statement exceptions.
	 *
	 *@throws SeriousStorageException If we have a more serious local problem.
	 */
	public static void handleSeriousSQLException(SQLException except) throws SeriousStorageException
	{
		String sqlState = checkSQLState(except);

		/*
		 * SQL states 40003 and 08003 are treated as a broken or lost connection.
		 */
		if (sqlState.equals("40003"))
		{
			throw new ConnectionLostException("Connection to database has been broken or lost.", except); //$NON-NLS-1$
		}
		else if (sqlState.equals("08003"))
		{
			throw new ConnectionLostException("Connection to database has been broken or lost.", except); //$NON-NLS-1$
		}
		else if (sqlState.equals("40001"))
		{
			/*
			 * The DeadlockException is thrown, if a deadlock has been detected between two concurrently running transactions.
			 */
			throw new DeadlockDetectedException("Deadlock detected/required data are locked by database engine.", except); //$NON-NLS-1$
		}

		// Every other state ends here, so this method always throws.
		throw new SqlExecutionException("Database failed.", except);
	}

	/**
	 * Create the tables/ indexes/ sequences for Derby.
	 *
	 * @param database The Database on which the schema shall be created. The database shall report the database prefix needed.
	 *
	 *
	 *@throws SeriousStorageException If the script cannot be found or read.
	 */
	public static void createEmptySchema(CommonDatabase database) throws SeriousStorageException
	{
		try
		{
			// Read the resource file with the DB schema script into a input stream
			final String scriptName = database instanceof LiteDocumentDatabase ? "/META-INF/sql/Derby/DerbyCreateTables.sql" : "/META-INF/sql/Derby/DerbyCreatePackageTables.sql";
			// Absolute resource path, resolved from the classpath root. The script is chosen by
			// database type, like the version table name.
			InputStream scriptFile = DerbyDatabase.class.getResourceAsStream(scriptName);
			// A missing resource is reported here. Otherwise nothing would be created.
			if (scriptFile == null)
				throw new SeriousStorageException("Resource file " + scriptName + "with schema not found");

			// Use Derby to execute the script from the input stream
			runScript(database, scriptFile);
		}
		catch (UnsupportedEncodingException e)
		{
			// Raised for the encoding names passed to ij. Every Java platform supports UTF-8.
			throw new SeriousStorageException("Unsupported encoding - File with schema", e);
		}
	}

	/**
	 * Runs the script through ij and closes it, also when ij fails.
	 *
	 * @return the number of errors ij reported
	 */
	private static int runScript(CommonDatabase database, InputStream script)
			throws SeriousStorageException, UnsupportedEncodingException
	{
		try
		{
			return ij.runScript(database.getJDBConnection(), script, "UTF-8", Debug.createLogStream(4), "UTF-8");
		}
		finally
		{
			try
			{
				script.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Ensure, that the current Derby Schema has the latest version
	 *
	 * @param database CommonDatabase on which the schema check shall be executed.
	 *
	 *@return True on success
	 * @throws SeriousStorageException
	 */
	public static boolean checkCurrentDerbySchemaVersion(CommonDatabase database) throws SeriousStorageException
	{
		return checkCurrentDerbySchemaVersion(database, true);
	}

	/**
	 * Ensure, that the current schema has the latest version.
	 *
	 * @param database CommonDatabase on which the schema check shall be executed.
	 * @param mayRetry whether the schema shall be created and checked again if the check fails
	 *
	 *@return True on success
	 * @throws SeriousStorageException
	 */
	private static boolean checkCurrentDerbySchemaVersion(CommonDatabase database, boolean mayRetry) throws SeriousStorageException
	{
		int dbVersion;
		int requiredVersion;
		try
		{
			dbVersion = getCurrentSchemaVersion(database);

			String scriptName;
			if (database instanceof LiteDocumentDatabase)
			{
				requiredVersion = DERBY_SCHEMA_VERSION;
				scriptName = "/META-INF/sql/Derby/UpdateDerbySchema_";
			}
			else
			{
				requiredVersion = DERBY_PACKAGE_SCHEMA_VERSION;
				scriptName = "/META-INF/sql/Derby/UpdateDerbyPackageSchema_";
			}

			// Find out the range for this version number
			int range = 0;
			// Advances while the next bound is below dbVersion. For example, dbVersion 6512 gives
			// range 1, since 6500 < 6512 but 6600 is not.
			for (; range + 1 < DERBY_SCHEMA_VERSION_RANGES.length && DERBY_SCHEMA_VERSION_RANGES[range + 1] < dbVersion; range++)
			{
				// Nothing to do
			}

			// Try to load all scripts with a higher number than dbVersion (only try next highest version within a range)
			for (int i = dbVersion; i < requiredVersion; i++)
			{
				// Scripts are tried one number at a time, so within a range they must be numbered
				// without gaps.
				final String updateScriptFileName = scriptName + (i + 1) + ".sql"; //$NON-NLS-1$
				try
				{
					InputStream updateScriptFile = DerbyDatabase.class.getResourceAsStream(updateScriptFileName);
					if (updateScriptFile != null)
					{
						Debug.message("Executing Derby update script '" + updateScriptFileName + "'", 4);
						int errors = runScript(database, updateScriptFile);
						if (errors > 0)
							throw new SeriousStorageException("Derby update script " + updateScriptFileName + " failed with " + errors + " errors");
					}
					else if (range + 1 < DERBY_SCHEMA_VERSION_RANGES.length)
					{
						// A missing script jumps to the next range. From 6512 with no _6513
						// script, i becomes 6599, the loop's i++ makes it 6600, and _6601 is tried
						// next. For the package schema (requiredVersion 4), any jump passes 4 and
						// ends the loop.
						range++;
						i = DERBY_SCHEMA_VERSION_RANGES[range] - 1;
					}
					else
					{
						// We have been at maximum (latest available script executed) - done
						break;
					}
				}
				catch (UnsupportedEncodingException e)
				{
					throw new SeriousStorageException("Unsupported encoding - File with update schema " + updateScriptFileName, e);
				}
			}
			dbVersion = getCurrentSchemaVersion(database);
		}
		catch (SQLException e)
		{
			// Retried only once. The nested call passes false, so it cannot recurse again.
			if (mayRetry)
			{
				// Create the schema and check it once more without further retry
				createEmptySchema(database);
				// The result of the second check is returned.
				return DerbyDatabase.checkCurrentDerbySchemaVersion(database, false);
			}
			throw new SeriousStorageException(e);
		}
		// Uses the version read after the update scripts ran.
		return dbVersion == requiredVersion;
	}
}
