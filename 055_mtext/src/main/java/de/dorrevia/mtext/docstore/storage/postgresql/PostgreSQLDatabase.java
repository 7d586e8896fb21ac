package de.dorrevia.mtext.docstore.storage.postgresql;

import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ConnectionLostException;
import de.dorrevia.mtext.docstore.storage.DeadlockDetectedException;
import de.dorrevia.mtext.docstore.storage.InvalidReferenceException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.SqlExecutionException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static PostgreSQL helpers shared by the document and package databases.
 */
public class PostgreSQLDatabase {

	@SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
	protected static long readSequenceValue(CommonDatabase database, String sequenceName)
	throws SQLException, SeriousStorageException
	{
		Statement stmt = database.getJDBConnection().createStatement();
		try
		{
			// The prefix is placed inside the quoted sequence name. Each call consumes one value,
			// and nextval is not undone by a rollback, so gaps in the IDs are possible.
			ResultSet rs = stmt.executeQuery("select nextval('" + database.getDatabasePrefix() + sequenceName + "') ");
			try
			{
				if (rs.next())
				{
					return rs.getLong(1);
				}
				else
				{
					throw new SqlExecutionException("New unique ID generating failed.");
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			stmt.close();
		}
	}
	
	/**
	 * Returns the increment of a sequence.
	 * @param database The database used to read the sequence increment.
	 * @param sequenceName Name of the sequence.
	 * @return The sequence increment.
	 * @throws SQLException In case of a database error.
	 * @throws SeriousStorageException In case of a database error.
	 */
	protected static int readSequenceIncrement(CommonDatabase database, String sequenceName)
	throws SQLException, SeriousStorageException
	{
		String schema = database.getDatabaseSchema();
		PreparedStatement stmt;
		if (schema == null || schema.length() <= 0) {
			stmt = database.getJDBConnection().prepareStatement("select increment from information_schema.sequences where sequence_name=?");
		}
		else {
			// A quoted schema keeps its case without the quotes, while an unquoted one is folded
			// to lower case: "MxCs" in quotes becomes MxCs, and MXCS becomes mxcs. Because of the
			// length check, a bare pair of quotes is lowercased rather than stripped to an empty
			// name, so the binding below still matches the prepared statement.
			if (schema.length() > 2 && schema.startsWith("\"") && schema.endsWith("\"")) {
				schema = schema.substring(1, schema.length() - 1);
			}
			else {
				schema = schema.toLowerCase();
			}
			stmt = database.getJDBConnection().prepareStatement("select increment from information_schema.sequences where sequence_schema=? and sequence_name=?");
		}
		
		try
		{
			int paramIdx = 1;
			// Binds the schema only when the statement with the schema condition was prepared.
			if (schema != null && schema.length() > 0) {
				stmt.setString(paramIdx, schema);
				paramIdx++;
			}
			stmt.setString(paramIdx, sequenceName.toLowerCase()); // PostgreSQL requires lower case parameter here!
			ResultSet result = stmt.executeQuery();
			try
			{
				if (result.next())
				{
					return result.getInt(1);
				}
				else
				{
					throw new SqlExecutionException("Failed to obtain sequence increment.");
				}
			}
			finally
			{
				result.close();
			}
		}
		finally
		{
			stmt.close();
		}
	}

	
	protected static boolean isRecordAlreadyExistsException(SQLException except)
	{
		// PostgreSQL throws an exception if an insert or update violates a primary key constraint
		String state = except.getSQLState();
		// A null SQL state yields false.
		return ("23505".equals(state));
	}

	protected static boolean shouldRetryStatement(SQLException except)
	{
		// Only SQL state HY010 triggers a retry. Any other state, including null, does not.
		return ("HY010".equals(except.getSQLState()));	
	}
	
	public static CommonDatabase.SQLExceptionType getExceptionType(SQLException e)
	{
		if (isRecordAlreadyExistsException(e)) {
			return CommonDatabase.SQLExceptionType.RECORD_ALREADY_EXISTS;
		}

		return CommonDatabase.SQLExceptionType.UNKNOWN;
	}
	
	/**
	 * Handles the given DB exception depending on the error code.
	 * This method throws data access exceptions only.
	 */
	protected static void handleSQLExceptionCarefully(SQLException except) 
	throws NotAllowedException, SeriousStorageException
	{
		String state = except.getSQLState();
		
		// Specific constraint violations are mapped first. Every other state falls through to the
		// serious handler.
		if ("23503".equals(state)) 
		{
			// Foreign key constraint would be violated.
			throw new InvalidReferenceException("Operation failed because of foreign key.", except);
		}
		else if ("23505".equals(state))
		{
			// Primary key duplicate
			throw new RecordAlreadyExistsException("Record with the same primary key already exists.", except);
		}
		
		// This always throws, so the method never returns normally.
		handleSeriousSQLException(except);
	}
	
	/**
	 * Handles the given exception by throwing a new serious exception.
	 */
	protected static void handleSeriousSQLException(SQLException except)
	throws SeriousStorageException
	{
		// SQL state classes 08 (connection exception) and 40 (transaction rollback) get dedicated exceptions.
		String state = except.getSQLState();
		// A null state skips the class checks and ends in the generic exception.
		if (state != null)
		{
			if (state.startsWith("08")) {
				throw new ConnectionLostException("Connection to database has been broken or lost.", except);
			}
			else if (state.startsWith("40")) {
				throw new DeadlockDetectedException("Deadlock detected/required data locked by database engine.", except);
			}
		}
		
		throw new SeriousStorageException("Database failed.", except);
	}
	
}
