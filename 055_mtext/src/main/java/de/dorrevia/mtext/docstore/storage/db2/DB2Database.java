package de.dorrevia.mtext.docstore.storage.db2;

import de.dorrevia.mtext.docstore.storage.CommonDatabase;
import de.dorrevia.mtext.docstore.storage.ConnectionLostException;
import de.dorrevia.mtext.docstore.storage.DeadlockDetectedException;
import de.dorrevia.mtext.docstore.storage.InvalidReferenceException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.SqlExecutionException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stateless static helpers shared by the DB2 document and package databases; they map DB2 SQL
 * states onto the storage exception types.
 */
public class DB2Database {

	/**
	 * Returns the SQL state of the exception.
	 *
	 * @param except exception
	 *
	 * @return SQL state, never null
	 *
	 * @throws SeriousStorageException if the SQL state is null
	 */
	protected static String checkSQLState(SQLException except) throws SeriousStorageException {
		String sqlState = except.getSQLState();
		// A missing state cannot be classified, so it becomes a generic execution failure instead
		// of a NullPointerException in the comparisons that follow.
		if (sqlState == null) {
			throw new SqlExecutionException("Database failed because of unknown reason (SQL state is null).", except);
		}
		return sqlState;
	}
	
	/**
	 * Check if the exception is a special case "item is already the database" -
	 * PK occurred in INSERT statement
	 *
	 * @param except exception
	 *
	 * @return true, if DB-specific case is fit
	 */
	static boolean isRecordAlreadyExistsException(SQLException except) {
		String sqlState = except.getSQLState();
		// The constant comes first so that a null SQL state yields false rather than throwing.
		return "23505".equals(sqlState);
	}
	
	/**
	 * Checks should the statement be retried because has took longer
	 *
	 * @return true, if statement should be retried
	 */
	protected static boolean shouldRetryStatement(SQLException except) {
		String state = except.getSQLState();
		int err = except.getErrorCode();
		// Both the state and the vendor error code must match; the same state with any other code
		// is not retried.
		return "HY010".equals(state) && err == -99999;
	}
	
	/*
	*(non-Javadoc)
	*
	* @see de.dorrevia.mtext.docstore.storage.CommonDatabase#getExceptionType()
	*/
	public static CommonDatabase.SQLExceptionType getExceptionType(SQLException e) {
		if (isRecordAlreadyExistsException(e)) {
			return CommonDatabase.SQLExceptionType.RECORD_ALREADY_EXISTS;
		} else {
			return CommonDatabase.SQLExceptionType.UNKNOWN;
		}
	}
	
	/**
	 * This function does the same as handleSQLException method, but considers
	 * also non-fatal exceptions.
	 *
	 * @param except exception to handle
	 *
	 * @throws NotAllowedException exception, if record already existent
	 */
	public static void handleSQLExceptionCarefully(SQLException except)
	throws NotAllowedException, SeriousStorageException {
		// OK, first look after the cases where we don't need stack trace
		String sqlState = checkSQLState(except);
		
		// sqlState is non-null here because checkSQLState throws otherwise.
		if (sqlState.equals("23505")) {
			throw new RecordAlreadyExistsException("Record with the same primary key already exists.", except);
		}
		// All three states map to the same foreign-key exception. Anything unmatched falls through to
		// the serious handler, which always throws, so this method never returns normally.
		if (sqlState.equals("23001") || "23503".equals(sqlState) || "23504".equals(sqlState)) {
			throw new InvalidReferenceException("Operation failed because of foreign key.", except);
		}
		// So, the unusual scenario..
		handleSeriousSQLException(except);
	}
	
	/**
	 * Check if the exception is a special case "too long string"
	 *
	 * @param except exception
	 *
	 * @return true, if DB-specific case is fit
	 */
	public static boolean isStringTruncation(SQLException except) {
		return "22001".equals(except.getSQLState());
	}
	
	/**
	 * This method handles the case when some problem with SQL executing occurs.
	 * Needed to handle some database-specific exceptions (e.g. to throw specific
	 * exceptions depending on SQLState, parse the error messages...).
	 *
	 * @param except exception to handle
	 */
	public static void handleSeriousSQLException(SQLException except)
	throws SeriousStorageException {
		String sqlState = checkSQLState(except);
		// Both states mean the connection is unusable and map to ConnectionLostException, which
		// callers can tell apart from an ordinary failure.
		if (sqlState.equals("40003") || sqlState.equals("08003")) {
			throw new ConnectionLostException("Connection to database has been broken or lost.", except);
		}
		if (sqlState.equals("40001")) {
			throw new DeadlockDetectedException("Deadlock detected/required data are locked by database engine.",
					except);
		}
		// Reached for every other state, so this method always throws; callers rely on that, and
		// their following return statements are never reached.
		throw new SqlExecutionException("Database failed.", except);
	}
	
	@SuppressFBWarnings("SECSQLIJDBC")
	protected static long readSequenceValue(CommonDatabase database,
											String sequenceName)
	throws SQLException, SeriousStorageException {
		// The statement and result set are closed in nested finally blocks, so both are released
		// even when no row comes back or getLong fails.
		Statement statement = database.getJDBConnection().createStatement();
		try {
			// Both the sequence and MXCSDUAL carry the database prefix. If the query yields no
			// row, ID generation fails below instead of returning a value.
			ResultSet result = statement.executeQuery(
					"select nextval for "
							+ database.getDatabasePrefix() + sequenceName
							+ "  from "
							+ database.getDatabasePrefix() + "MXCSDUAL ");
			try {
				if (!result.next()) {
					throw new SqlExecutionException(
							"New unique ID generating failed.");
				}
				
				return result.getLong(1);
			} finally {
				result.close();
			}
		} finally {
			statement.close();
		}
	}
	
	/**
	 * Reads the increment of the given sequence.
	 *
	 * @param database Container access to database
	 * @param sequence Sequence name
	 *
	 * @return increment of the sequence
	 *
	 * @throws SqlExecutionException Error reading increment
	 */
	@SuppressFBWarnings({"SQL", "SECSQLIJDBC"})
	protected static long getSequenceIncrement(
			CommonDatabase database, String sequence)
	throws SqlExecutionException, SeriousStorageException {
		try {
			Statement statement = database.getJDBConnection().createStatement();
			try {
				String schema = null;
				
				String prefix = database.getDatabasePrefix();
				String name;
				// The prefix is split into catalog schema and name prefix: "APP.MX_" with sequence
				// "DOCSEQ" gives schema "APP" and name "MX_DOCSEQ". A null prefix, a prefix
				// without a dot, or one starting with a dot gives an empty schema.
				if (prefix == null) {
					schema = "";
					name = sequence;
				} else {
					int pos = prefix.indexOf(".");
					if (pos > 0) {
						schema = prefix.substring(0, pos);
						name = prefix.substring(pos + 1) + sequence;
					} else {
						schema = "";
						name = prefix + sequence;
					}
				}
				
				// Both schema and name are upper-cased before the catalog lookup, so mixed-case
				// prefixes and sequence names are compared in upper case.
				ResultSet result = statement.executeQuery(
						"select INCREMENT   from SYSCAT.SEQUENCES   where SEQSCHEMA = '"
								+ schema.toUpperCase() + "'   and SEQNAME = '" +
								name.toUpperCase() + "' ");
				try {
					if (!result.next()) {
						throw new SqlExecutionException(
								"Increment of sequence '"
										+ database.getDatabasePrefix() + sequence
										+ "' could not be obtained.");
					}
					
					return result.getLong(1);
				} finally {
					result.close();
				}
			} finally {
				statement.close();
			}
		} catch (SQLException except) {
			handleSeriousSQLException(except);
		}
		
		// Reached only if handleSeriousSQLException returned, which it never does; the value
		// exists only to satisfy the compiler.
		return -1;
	}
	
}
