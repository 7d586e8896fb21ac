package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** This class is used to collect a query and its parameter values.
 *  Typically, you create an AssembledQuery, add all query parts
 *  and then create a PreparedStatement using getPreparedStatement().
 *
 * @see java.sql.PreparedStatement
 */
public class AssembledQuery {

	/** The StringBuffer containing the complete query as String.
	 */
	private StringBuffer mQuery = null;

	/** The query parameter values. */
	private List mParameters = null;

	/** Constructor. Creates an empty AssembledQuery.
	 */
	public AssembledQuery() {
		mQuery = new StringBuffer();
		mParameters = new ArrayList();
	}

	/**
	 * Each element of a List becomes its own parameter, in list order, so the matching query text
	 * needs one "?" per element. Only one level is flattened: a List inside the list is stored as
	 * a single value.
	 */
	private void addValue(Object value) {
		if (value instanceof List) {
			Iterator values = ((List) value).iterator();
			while (values.hasNext()) {
				mParameters.add(values.next());
			}
		} else {
			mParameters.add(value);
		}
	}

	/** Adds a single character to the query.
	 * @param queryPart the character to add
	 */
	public void addQueryPart(char queryPart) {
		mQuery.append(queryPart);
	}

	/** Appends a part to the query.
	 * @param queryPart the SQL phrase.
	 */
	public void addQueryPart(String queryPart) {
		mQuery.append(queryPart);
	}


	/** Appends an overall query phrase.
	 * @param queryPart the query phrase to append (typically "?" )
	 * @param parameter the corresponding parameter value.
	 */
	public void addQueryPart(String queryPart, Object parameter) {
		mQuery.append(queryPart);
		// A null parameter adds no value, so the query part should then hold no "?". To bind SQL
		// NULL, pass a Null instance with the column type.
		if (parameter!=null) {
			mParameters.add(parameter);
		}
	}

	/** Appends an overall query phrase.
	 * @param queryPart the query phrase to append (typically "?" )
	 * @param parameter the parameter values
	 */
	public void addQueryPart(String queryPart, long[] parameter) {
		mQuery.append(queryPart);
		// One parameter per array element, in order. An empty array adds none, so the query part
		// must then have no placeholders.
		for (int index=0; index<parameter.length; index++) {
			mParameters.add(Long.valueOf(parameter[index]));
		}
	}


	/** Appends an overall query phrase.
	 * @param queryPart the query phrase to append (typically "?" )
	 * @param params the parameter values
	 */
	public void addQueryPart(String queryPart, Iterator params) {
		mQuery.append(queryPart);
		// Each item goes through addValue, so List items are expanded into several parameters.
		while (params.hasNext())
			addValue(params.next());
	} // of addQueryPart()


	/** Appends an overall query phrase.
	 * @param queryPart the query phrase to append (typically "?" )
	 * @param parameter the corresponding parameter value.
	 */
	public void addQueryPart(String queryPart, int parameter) {
		addQueryPart(queryPart, Integer.valueOf(parameter));
	}

	/** Appends an overall query phrase.
	 * @param queryPart the query phrase to append (typically "?" )
	 * @param parameter the corresponding parameter value.
	 */
	public void addQueryPart(String queryPart, long parameter) {
		addQueryPart(queryPart, Long.valueOf(parameter));
	}


	/** Appends an overall query phrase.
	 * @param queryPart the query phrase to append (typically "?" )
	 * @param parameter the corresponding parameter value.
	 */
	public void addQueryPart(String queryPart, boolean parameter) {
		addQueryPart(queryPart, Boolean.valueOf(parameter));
	}

	/** Clears all query parts and parameters.
	 */
	public void clear() {
		mQuery.setLength(0);
		mParameters.clear();
	}

	/** Gets the query as String that can be used by
	 *  Connection.prepareStatement().
	 */
	public String getStatementString() {
		return mQuery.toString();
	} // of getStatementString()


	/** Gets the query and creates a PreparedStatement containing all
	 * SQL parameters
	 * @param connection the Database connection on which a prepared statement is created.
	 */
	@SuppressFBWarnings("SECSQLIJDBC")
	public PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
		String queryString = getStatementString();
		PreparedStatement prepared;
		try {
			prepared = connection.prepareStatement(queryString);
		} catch (SQLException e) {
			// The full SQL text is logged before the exception is rethrown, so a malformed
			// assembled query can be found in the debug log.
			Debug.message("Error in statement: " + mQuery, 2);
			throw e;
		}

		// Fill all parameters
		int paramsCount = mParameters.size();
		// Parameters are bound in the order they were added. JDBC indexes start at 1, hence
		// index+1.
		try {
			for (int index=0; index<paramsCount; index++) {
				Object value = mParameters.get(index);
				// Handle "null" parameters
				if (value instanceof Null) {
					prepared.setNull(index+1, ((Null) value).getSQLType());
				} else if (value instanceof String) {
					prepared.setString(index+1, (String) value);
				} else if (value instanceof Integer) {
					prepared.setInt(index+1, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					prepared.setLong(index+1, ((Long) value).longValue());
				} else if (value instanceof Boolean) {
					prepared.setBoolean(index+1, ((Boolean) value).booleanValue());
				} else if (value instanceof Date) {
					// Any java.util.Date, including its java.sql subclasses, is bound as a
					// Timestamp built from getTime(). Only millisecond precision is kept.
					prepared.setTimestamp(index+1, 
							new Timestamp(((Date) value).getTime()));
				} else {
					// Any other value is passed as object
					prepared.setObject(index+1, value);
				} // of if
			} // of for
		} catch (SQLException e) {
			try {
				prepared.close();
			} catch (SQLException closeError) {
				// keep the original exception
			}
			throw e;
		}

		return prepared;
	} // of getPreparedStatement()


	/***************************************************************
	 * Represents a parameter containing a null value and having
	 * a certain SQL type.
	 */
	public static class Null {
		/**
		 * The constructor always replaces this default.
		 */
		private int mSQLType = Types.OTHER;

		/** Construtor
		 * @param sqlType	Type as defined in java.sql.Types
		 */
		public Null(int sqlType) {
			mSQLType = sqlType;
		}

		/** Returns the SQL type of the object. 
		 * @return SQL type*/
		protected int getSQLType() {
			return mSQLType;
		}
	} // of Null(inner class)

	  /************************************************************************
	   * Converts the object to a String.
	   * @return the String
	   */
	  @Override
	  public String toString() {
	    // Shows the SQL text and the parameter list on separate lines.
	    return mQuery.toString() + "\n" + mParameters;
	  }

}
