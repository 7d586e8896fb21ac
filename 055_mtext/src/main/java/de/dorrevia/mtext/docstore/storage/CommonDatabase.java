package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.model.DocumentUser;
import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidDocumentNameException;
import de.dorrevia.mtext.util.compression.zip.ZipCompressor;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

/** Common class for Databases.
 *  This class is typically extended to support different
 *  DBMS flavors (sometimes with slight differences).
 */
@SuppressFBWarnings("SECSQLIJDBC")
public abstract class CommonDatabase {
	// COMMON DATABASE SETTINGS

	/** Reserved key word for not yet filled or non-locale specific columns. */
	protected static final String UNKNOWN_LOCALE = "*";

	/** String encoding to use within database tables. */
	protected static final String STRING_ENCODING = "UTF-8";

	/** The default database prefix. */
	protected static final String DEFAULT_DATABASE_PREFIX = "";

	/** The delimiter used between the datbase prefix and the table name. */
	protected static final String DATABASE_PREFIX_DELIMITER = ".";

	/** Default buffer size for reading character data. */
	protected static final int DEFAULT_BUFFER_SIZE = 2048;

	// ATTRIBUTES

	/** The Prefix of all tables.
	 */
	protected String mDatabasePrefix = DEFAULT_DATABASE_PREFIX;

	/** The action  database schema, table prefix without ending point.
	 * @see #getDatabaseSchema()
	 */
	protected String mDatabaseSchema = null;

	// Temproral containers
	protected DatabaseConnection mConnection;
	protected ZipCompressor mCompressor;
	/**
	 * A single buffer per instance is reused by every readString call on this object.
	 */
	protected byte[] mReadBuffer;

	// Optional logger.
	private ILogger mLog;

	/**
	 * Cached result of getDatabaseInformation. Null means it has not been read yet, or the cache
	 * was reset by writeRepositoryURL or updateDatabaseInformation.
	 */
	private DatabaseInformation mDatabaseInformation;


	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	protected CommonDatabase(DataSource dataSource, ILogger log) {
		mLog = log;
		mCompressor = new ZipCompressor();
		mReadBuffer = new byte[DEFAULT_BUFFER_SIZE];
		// createDatabaseConnection is overridable but called from the constructor, so an override
		// runs before subclass fields are initialised.
		mConnection = createDatabaseConnection(dataSource, mLog);
	}

	
	protected CommonDatabase(DatabaseConnection connection, ILogger log) {
		mLog = log;
		mCompressor = new ZipCompressor();
		mReadBuffer = new byte[DEFAULT_BUFFER_SIZE];
		mConnection = connection;
	}

	
	// -------------------------------------------------------------------------
	//  LOGGING AND DEBUGGING
	// -------------------------------------------------------------------------

	/** Forwards the message to the internal logger.
	 * @param level log leve
	 * @param message the message to log
	 */
	public void log(int level, String message) {
		if (mLog != null) {
			mLog.log(level, message);
		}
	}

	/** Forwards the message to the internal logger.
	 * @param level log leve
	 * @param message the message to log
	 * @param failure the failure that caused the exception (for debugging)
	 */
	public void log(int level, String message, Throwable failure) {
		if (mLog!=null) {
			mLog.log(level, message, failure);
		} // of if
	} // of log()


	// -------------------------------------------------------------------------
	//  CONNECTION
	// -------------------------------------------------------------------------

	/** Ensures the DB is connected.
	 */
	public void connect() throws ConnectionException{
		mConnection.connect();
	} //of connect()

	/** Disconnects the database.
	 */
	public void disconnect() throws ConnectionException, TransactionException {
		mConnection.disconnect();
	} //of disconnect()

	/** If connected returns true, otherwise false*/
	public boolean isConnected() throws ConnectionException {
		return mConnection.isConnected();
	} //of isConnected()

	/** If DB is not connected an exception is thrown.
	 */
	protected void checkConnection() throws ConnectionException {
		mConnection.checkConnection();
	} //of checkConnection()


	// -------------------------------------------------------------------------
	//  DATABASE PREFIX
	// -------------------------------------------------------------------------

	/** Gets the table prefix. All repository tables of this server begin with a common
	 *  prefix so we can use one database for several repository servers.
	 * @return the database prefix as String (maybe "" or null if null was set).
	 */
	public String getDatabasePrefix() {
		return mDatabasePrefix;
	}

	/** Gets the action  database schema, table prefix without ending point.
	 * @return the current database table prefix without ending point.
	 * If the table prefix is "" or null this method returns null.
	 */
	public String getDatabaseSchema() {
		return mDatabaseSchema;
	}

	/** Sets the table prefix. All repository tables of this server begin with a common
	 *  prefix so we can use one database for several repository servers.
	 * @param prefix the prefix to assign. If not null or empty, we automatically append a ".".
	 */
	public void setDatabasePrefix(String prefix) {
		// Examples: "repo" gives prefix "repo." and schema "repo"; "repo." gives the same; ""
		// gives prefix "" and schema null; null gives both null.
		if (prefix == null)	{
			mDatabasePrefix=null;
			mDatabaseSchema=null;
		} else if (prefix.length() <= 0) { 
			mDatabasePrefix=prefix;
			mDatabaseSchema=null;
		} else if (prefix.endsWith(DATABASE_PREFIX_DELIMITER)) {
			// Already the delimiter=>take that block as it is don't cut the delimiter
			mDatabasePrefix = prefix;
			mDatabaseSchema = prefix.substring(0, prefix.length()-DATABASE_PREFIX_DELIMITER.length());
		} else {
			// Ensure the ending prefix
			mDatabasePrefix=prefix+DATABASE_PREFIX_DELIMITER;
			mDatabaseSchema=prefix;
		}
	} // of setDatabasePrefix()

	// -------------------------------------------------------------------------
	//  TRANSACTION MANAGEMENT
	// -------------------------------------------------------------------------

	// References to delegated methods.

	/** Starts a new transaction if not already running.
	 *  @return true if new transaction is started, flase means a 
	 *          transaction was already running.
	 *  @throws ConnectionException is thrown if we cannot connect to the DB
	 *  @throws TransactionException due to wrong transaction handling
	 */
	public boolean startTransaction(TransactionIsolationLevel isolationLevel) throws ConnectionException, TransactionException {
		return mConnection.startTransaction(isolationLevel);
	} // of startTransaction()

	/** Commits all changes done within the transaction and closes the transaction.
	 *  @throws ConnectionException is thrown if we cannot connect to the DB
	 *  @throws TransactionException due to wrong transaction handling
	 */
	public void commitTransaction() throws ConnectionException, TransactionException {
		mConnection.commitTransaction();
	} // of commitTransaction()


	/** Removes all changes done within the transaction and closes the transaction.
	 *  @throws ConnectionException is thrown if we cannot connect to the DB
	 *  @throws TransactionException due to wrong transaction handling
	 */
	public void rollbackTransaction() throws ConnectionException, TransactionException {
		mConnection.rollbackTransaction();
	} // of rollbackTransaction


	/** To be called when transaction is closed (by doCommit flag)
	 *  @throws ConnectionException is thrown if we cannot connect to the DB
	 *  @throws TransactionException due to wrong transaction handling
	 */
	public void closeTransaction(boolean doCommit)
	throws ConnectionException, TransactionException {
		mConnection.closeTransaction(doCommit);
	}

	/** If we currently run a transaction returns true otherwise false.
	 *  @throws TransactionException due to wrong transaction handling
	 */
	public boolean isTransactionRunning()
	throws TransactionException {
		return mConnection.isTransactionRunning();
	} // of isTransactionRunning()


	/**
	 * Logs unless the exception's type is in suppressLogging, then always throws. It never returns
	 * normally.
	 */
	public void handleSQLExceptionCarefully(SQLException except, SQLExceptionType... suppressLogging)
	throws NotAllowedException, SeriousStorageException {
		logSqlException(except, suppressLogging);
		throw new SqlExecutionException("Database failed.", except);
	}


	/**
	 * suppressLogging is not consulted here; every exception is logged at level 2. This method
	 * always throws, so the returns that follow its calls are never reached.
	 */
	public void handleSeriousSQLException(SQLException except,SQLExceptionType... suppressLogging)
	throws SeriousStorageException {
		if (mLog!=null) {
			mLog.log(2, "SQL exception.", except);
		}
		throw new SqlExecutionException("Database failed.", except);
	} // of handleSeriousSQLException()


	/** Tells whether the exception is a string truncation problem.
	 *  The default implementation always returns false. */
	protected boolean isStringTruncation(SQLException except) {
		return false;
	} // of isStringTruncation()


	// -------------------------------------------------------------------------
	//  DB CHECK INSTANCES
	// -------------------------------------------------------------------------

	/** Returns the internal JDBC connection.
	 * @return the connection.
	 * @throws SeriousStorageException 
	 */
	public Connection getJDBConnection() throws SeriousStorageException {
		mConnection.checkConnection();
		return mConnection.getJDBConnection();
	}


	/**
	 * Type safe way to set string parameters in PrepareStatements.
	 * Null values are set as NULL of the given SQL type.
	 * @param prepared
	 * @param paramIndex
	 * @param value
	 * @param nullOfType
	 * @throws SQLException
	 * @throws SeriousStorageException 
	 */
	protected void setStringParameter(PreparedStatement prepared,
			int paramIndex, String value, int nullOfType) throws SQLException, SeriousStorageException {
		// A null value is bound as NULL of nullOfType rather than passed to setString.
		if (value == null) {
			prepared.setNull(paramIndex, nullOfType);
		} else {
			prepared.setString(paramIndex, value);
		}
	}

	/**
	 * Set a String parameter, but works null safe.
	 * @param prepared
	 * @param paramIndex
	 * @param value
	 * @throws SQLException
	 * @throws SeriousStorageException 
	 */
	protected void setStringParameter(PreparedStatement prepared,
			int paramIndex, String value)
	throws SQLException, SeriousStorageException {
		setStringParameter(prepared, paramIndex, value, Types.VARCHAR);
	}

	/**
	 * Reads to end of stream and decodes all collected bytes as UTF-8 in one step, so a multi-byte
	 * character split between reads stays intact. The input stream is not closed here. Null input
	 * gives null.
	 */
	protected String readString(InputStream input) throws IOException {
		if (input == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			int readSize = input.read(mReadBuffer);
			while (readSize >= 0) {
				// Read next block
				output.write(mReadBuffer, 0, readSize);
				readSize = input.read(mReadBuffer);
			} // of while
			// Convert to resulting String
			return output.toString(STRING_ENCODING);
		} finally {
			output.close();
		} // of try/finally
	} // of readString()

	/**
	 * Returns length spaces, for example 3 gives "   ". Zero or a negative length gives "".
	 */
	protected static String getEmptyString(int length){
		if (length <= 0) {
			return "";
		} // of if
		// ASSERTION: we use buffer
		StringBuffer temp = new StringBuffer(length);
		for (int index = 0; index < length; index++) {
			temp.append(' ');
		} // of for
		return temp.toString();
	} // of getEmptyString()


	/********************************************************************/
	/**********************  DATABASE INFORMATION  **********************/
	/********************************************************************/

	/** Gets the information stored in the table MxCSServerInfo.
	 * @return the corresponding infromation structure
	 * @throws SeriousStorageException 
	 */
	public DatabaseInformation getDatabaseInformation() throws SeriousStorageException {
		// Lazily cached. A failed read leaves the cache null, so the next call tries again.
		if (mDatabaseInformation==null) {
			try {
				mDatabaseInformation = readDatabaseInformation();
			} catch (SeriousStorageException e) {
				Debug.message("Unable to read DatabaseInformation: " + e.getMessage(), 2);
				throw e;
			} catch (SQLException e) {
				Debug.message("Unable to read DatabaseInformation: " + e.getMessage(), 2);
				// handleSeriousSQLException always throws, so a null is never returned from here.
				handleSeriousSQLException(e);
			}
		} // of if
		return mDatabaseInformation;
	} // of getDatabaseInformation()

	/** Gets the information stored in the table MxCSServerInfo.
	 *  Here we use default values as fallbacks.
	 * @return the corresponding information structure
	 */
	public DatabaseInformation tryGetDatabaseInformation() {
		try {
			return getDatabaseInformation();
		} catch (SeriousStorageException e) {
			Debug.message("Unable to read DatabaseInformation - using defaults. Exception: " + e.getMessage(), 2);
			// The fallback is not cached, so later calls still try the database first.
			return createDefaultDatabaseInformation();
		}
	} // of tryGetDatabaseInformation()

	/***************************************************************
	 * Gets the timestamp of the latest activation.
	 * We do not read the resource tables here but only the 
	 * MxCSServerInfo.
	 * @return the timestamp. If there is no activation performed yet we return
	 *         time 0 (Date(0)).
	 * @throws SeriousStorageException 
	 */
	public Date getLatestActivationTime() throws SeriousStorageException  {
		// commit becomes true only after a row was read. Any failure closes the transaction
		// without commit. The transaction is always closed in the inner finally before disconnect
		// runs in the outer finally.
		boolean commit = false;
		connect();
		try {
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			try {
				Date resultDate = null;
				PreparedStatement prepared = getJDBConnection().prepareStatement("select SILatestActivationDate from " + getDatabasePrefix() + "MXCSServerInfo");
				try {
					ResultSet result = prepared.executeQuery();
					try {
						if (result.next()) {
							Timestamp timestamp = result.getTimestamp(1);
							// Timestamp is a Date subclass and is returned as is. A NULL column
							// yields Date(0) below.
							resultDate = timestamp;
							commit=true;
						} else {
							throw new SeriousStorageException("Table MXCSServerInfo contains no data about the latest activation.");
						} // of if
					} finally {
						result.close();
					}
				} finally {
					prepared.close();
				}
				return (resultDate == null) ? new Date(0) : resultDate;
			} catch (SQLException except) {
				handleSeriousSQLException(except);
			} finally {
				closeTransaction(commit);
			} // of try/finally
		} finally {
			disconnect();
		}
		// Not reached, because handleSeriousSQLException always throws.
		return new Date(0);
	} // of getLatestActivationTime()

	/***************************************************************
	 * Reads the repository URL stored in MxCSServerInfo.
	 * @return the repository URL
	 * @throws SeriousStorageException 
	 */
	public String readRepositoryUrl() throws SeriousStorageException {
		boolean commit = false;
		connect();
		try {
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			try {
				String resultURL = null;
				PreparedStatement prepared = getJDBConnection().prepareStatement("select SIREPOSITORYURL from " + getDatabasePrefix() + "MXCSServerInfo");
				try {
					ResultSet result = prepared.executeQuery();
					try {
						if (result.next()) {
							resultURL = result.getString(1);
							commit = true;
						} else {
							throw new SeriousStorageException("Table MXCSServerInfo contains no data about the repository URL.");
						} // of if
					} finally {
						result.close();
					}
				} finally {
					prepared.close();
				}
				return resultURL;
			} catch (SQLException except) {
				handleSeriousSQLException(except);
			} finally {
				closeTransaction(commit);
			} // of try/finally
		} finally {
			disconnect();
		}
		return null;
	} // of readRepositoryUrl()


	/**
	 * Reads the value of SISECRET column in table MXCSServerInfo.
	 * If no secret is stored yet, a new one is generated and written.
	 * @return The value of SISECRET in table MXCSServerInfo or null if it could not be read or is empty.
	 * @throws SeriousStorageException 
	 */
	private String readSecret() throws SeriousStorageException {
		// The first transaction reads the secret and, if it is missing, tries to claim it. The
		// optional second transaction rereads after another node has won. SQL errors in the first
		// step are only logged at level 3, and that transaction is still committed.
		connect();
		String resultSecret = null;
		boolean retry = false;
		try {
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			try {
				resultSecret = readSecretValue();
				if (resultSecret == null || resultSecret.isEmpty()) {
					// Generate new secret and try write, this can fail if multiple nodes try in parallel: only one must win
					UUID uuid = UUID.randomUUID();
					try (PreparedStatement update = getJDBConnection().prepareStatement("update " + getDatabasePrefix()
							+ "MXCSServerInfo set SISECRET=? where SISECRET is null or SISECRET=?")) {
						update.setString(1, uuid.toString());
						update.setString(2, "");
						int updated = update.executeUpdate();
						// Zero updated rows means another writer stored a secret first. Rereading
						// in a new COMMITTED_READ transaction makes its committed value visible.
						if (updated == 1) {
							resultSecret = uuid.toString();
						} else {
							// Another writer set the secret meanwhile, so read it again in a new transaction
							retry = true;
						}
					}
				}
			} catch (SQLException except) {
				if (mLog != null) {
					mLog.log(3, except.getMessage());
				} 
			} finally {
				closeTransaction(true);
			} // of try/finally
			if (retry) {
				startTransaction(TransactionIsolationLevel.COMMITTED_READ);
				try {
					resultSecret = readSecretValue();
				} catch (SQLException except) {
					handleSeriousSQLException(except);
				} finally {
					closeTransaction(true);
				}
			}
		} finally {
			disconnect();
		}
		// A blank or missing secret is reported as null.
		return (resultSecret == null || resultSecret.isBlank()) ? null : resultSecret;
	} // of readSecret()


	/**
	 * Only the first row of MXCSServerInfo is read. No row gives null.
	 */
	private String readSecretValue() throws SQLException, SeriousStorageException {
		try (PreparedStatement prepared = getJDBConnection().prepareStatement("select SISECRET from " + getDatabasePrefix() + "MXCSServerInfo");
				ResultSet result = prepared.executeQuery()) {
			if (result.next()) {
				return result.getString(1);
			} else {
				return null;
			} // then
		}
	} // of readSecretValue()


	/**
	 * Creates default database information.
	 * @return The default database information. Never null.
	 */
	private DatabaseInformation createDefaultDatabaseInformation() {
		try {
			connect();
			try {
				DatabaseMetaData meta = getJDBConnection().getMetaData();
				// The metadata URL is joined with the prefix, for example URL "jdbc:db" and prefix
				// "repo." give "jdbc:db:repo.". The result serves as both GUID and database name.
				String hostName = meta.getURL() + ":" + getDatabasePrefix();
				// hostName is used as GUID
				return new DatabaseInformation(hostName, hostName, "", 0, 0, 0);
			} catch (SQLException e) {
				Debug.message("Unable to read DatabaseInformation: " + e.getMessage(), 2);
			} finally {
				disconnect();
			} // of try/finally
		} catch (SeriousStorageException e) {
			Debug.message("Unable to read DatabaseInformation: " + e.getMessage(), 2);
		}
		// Very last resort
		return new DatabaseInformation("unknown", "unknown", "", 0, 0, 0);
	}


	/**
	 * Reads the DatabaseInformation.
	 * @return The information in table MxCSServerInfo as DatabaseInformation instance.
	 * @throws SQLException
	 * @throws SeriousStorageException 
	 */
	public DatabaseInformation readDatabaseInformation() throws SeriousStorageException, SQLException {
		DatabaseInformation result;
		String secret = null;
		connect();
		try {
			// Any failure while reading the secret is logged. The information is then built with
			// a null secret.
			try {
				secret = readSecret();
			} catch (Exception e) {
				log(2, "Unable to read secret.", e);
			}
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			try {
				PreparedStatement prepared = getJDBConnection().prepareStatement(
						"select SIGUID, SIServer, SIDescription, SIDatabaseVersion, SIUncommittedPackages, SIUseActivationPackages from " + getDatabasePrefix()
						+ "MXCSServerInfo");
				try {
					ResultSet rs = prepared.executeQuery();
					try {
						if (rs.next()) {
							// Column indexes 1 to 6 follow the order of the select list above.
							result = new DatabaseInformation(rs.getString(1), rs.getString(2), rs.getString(3),
									rs.getInt(4), rs.getInt(5), rs.getInt(6), secret);
						} else {
							throw new SeriousStorageException("Table MXCSServerInfo contains no data.");
						} // of if
					} finally {
						rs.close();
					}
				} finally {
					prepared.close();
				}

				// If no valid GUID is specified we create a new one here and update our record
				String guid = result.getGUID();
				// A GUID counts as valid only if it is non-empty and starts with a hex digit. A
				// random UUID string always does, so a GUID generated here is kept on later reads.
				if ((guid.length() == 0) || (Character.digit(guid.charAt(0), 16) == -1)) {
					UUID uuid = UUID.randomUUID();
					result = new DatabaseInformation(uuid.toString(), result.getDatabaseName(), result.getDescription(),
							result.getSchemaVersion(), result.getAllowUncommitted(), result.getUseActivationPackages(), secret);
					// The new GUID is written in the same transaction and committed by
					// closeTransaction(true) below.
					internalUpdateDatabaseInformation(result);
				} // of if
			} finally {
				// The transaction is closed with commit in every case. The only write it can
				// contain is the GUID update.
				closeTransaction(true);
			} // of try/finally
		} finally {
			disconnect();
		} // of try/finally
		return result;
	} // of readDatabaseInformation()


	/**
	 * Updates the DatabaseInformation.
	 * @param information The new information to write
	 * @throws SQLException
	 * @throws SeriousStorageException 
	 */
	public void updateDatabaseInformation(DatabaseInformation information) throws SeriousStorageException, SQLException {
		connect();
		try {
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			try {
				internalUpdateDatabaseInformation(information);
				mDatabaseInformation = null; // reset the cached database information
			} finally {
				closeTransaction(true);
			}
		} finally {
			disconnect();
		}
	} // of updateDatabaseInformation()

	/**
	 * Updates the DatabaseInformation.
	 * @param information The new information to write
	 * @throws SQLException
	 * @throws SeriousStorageException 
	 */
	private void internalUpdateDatabaseInformation(DatabaseInformation information) throws SeriousStorageException, SQLException {
		// The update has no where clause, so it applies to every row of MXCSServerInfo. The
		// secret, repository URL and activation date columns are not touched.
		PreparedStatement update = getJDBConnection().prepareStatement("update " + getDatabasePrefix()
			+ "MXCSServerInfo set SIGUID = ?, SIServer = ?, SIDescription = ?, " +
			"SIDatabaseVersion = ?, SIUncommittedPackages = ?, SIUseActivationPackages = ?");
		try {
			update.setString(1, information.getGUID());
			update.setString(2, information.getDatabaseName());
			update.setString(3, information.getDescription());
			// The int-valued fields are bound with setLong.
			update.setLong(4, information.getSchemaVersion());
			update.setLong(5, information.getAllowUncommitted());
			update.setLong(6, information.getUseActivationPackages());
			update.execute();
		} finally {
			update.close();
		}
	} // of internalUpdateDatabaseInformation()


	/***************************************************************
	 * Writes the timestamp of the latest activation.
	 * @param date the timestamp to write
	 */
	public void writeLatestActivationTime(Date date)
	throws SeriousStorageException {
		boolean commit = false;
		connect();
		try {
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			try {
				PreparedStatement update = getJDBConnection().prepareStatement("update " + getDatabasePrefix() + "MXCSServerInfo set SILatestActivationDate = ?");
				try {
					setDateParameter(update, 1, date);
					update.execute();
					commit=true;
				} finally {
					update.close();
				}
			} catch (SQLException except) {
				handleSeriousSQLException(except);
			} finally {
				closeTransaction(commit);
			} // of try/finally
		} finally {
			disconnect();
		} // of try/finally
	} // of writeLatestActivationTime()

	/***************************************************************
	 * Writes the repository URL.
	 * @param url the URL to write
	 */
	public void writeRepositoryURL(String url)
	throws SeriousStorageException {
		boolean commit = false;
		connect();
		try {
			startTransaction(TransactionIsolationLevel.COMMITTED_READ);
			try {
				PreparedStatement update = getJDBConnection().prepareStatement("update " + getDatabasePrefix() + "MXCSServerInfo set SIREPOSITORYURL = ?");
				try {
					setStringParameter(update, 1, url);
					update.execute();
					commit=true;
					// Clears the cache so the next getDatabaseInformation call reads the table
					// again.
					mDatabaseInformation=null; // reset the cached database information
				} finally {
					update.close();
				}
			} catch (SQLException except) {
				handleSeriousSQLException(except);
			} finally {
				closeTransaction(commit);
			} // of try/finally
		} finally {
			disconnect();
		} // of try/finally
	} // of writeRepositoryURL()


	/***************************************************************
	 * Sets the log to use. If null, we do not write logs.
	 * @param log
	 */
	public void setLog(ILogger log) {
		mLog = log;
	}


	/**
	 * Override to supply a different DatabaseConnection. It runs during construction, before
	 * subclass fields are set.
	 */
	protected DatabaseConnection createDatabaseConnection(DataSource dataSource, ILogger log) {
		return new DatabaseConnection(dataSource, log);
	}


	/**
	 * @param options The DatabaseOptions to use for all subsequent database operations by this class.
	 */
	public void setOptions(DatabaseOptions options) {
		// does nothing by default
	}


	// -------------------------------------------------------------------------
	//  STATIC TOOL METHODS FOR QUERIES
	// -------------------------------------------------------------------------


	/***************************************************************
	 * Sets the specified user into the PreparedStatement.
	 * @param prepared the PreparedStatement
	 * @param paramIndex the index of the item to set
	 * @param user the document user
	 * @throws SQLException thrown on SQL error. (may lead to transaction rollback)
	 */
	protected static void setUserParameter(PreparedStatement prepared, int paramIndex, DocumentUser user)
	throws SQLException {
		if (user == null) {
			prepared.setNull(paramIndex, Types.VARCHAR);
		} else {
			prepared.setString(paramIndex, user.getGuid());
		} // of if
	} // of setUserParameter()


	/***************************************************************
	 * Sets the specified date into the PreparedStatement.
	 * @param prepared the PreparedStatement
	 * @param paramIndex the index of the item to set
	 * @param date the date
	 * @throws SQLException thrown on SQL error. (may lead to transaction rollback)
	 */
	protected static void setDateParameter(PreparedStatement prepared, int paramIndex, Date date)
	throws SQLException {
		if (date == null) {
			// Null is bound with Types.DATE, while non-null values are bound as Timestamp.
			prepared.setNull(paramIndex, Types.DATE);
		} else {
			// A Timestamp is passed unchanged and keeps its nanoseconds. Other Dates are converted
			// with millisecond precision.
			prepared.setTimestamp(paramIndex, ((date instanceof Timestamp) ? (Timestamp) date : new Timestamp(date.getTime())));
		} // of if
	} // of setDateParameter()


	/***************************************************************
	 * Sets the specified resource name into the PreparedStatement.
	 * @param prepared the PreparedStatement
	 * @param paramIndex the index of the item to set
	 * @param name the document name
	 * @throws SQLException thrown on SQL error. (may lead to transaction rollback)
	 */
	protected static void setDocumentNameParameter(PreparedStatement prepared, int paramIndex, DocumentName name)
	throws SQLException {
		if (name == null) {
			prepared.setNull(paramIndex, Types.VARCHAR);
		} else {
			prepared.setString(paramIndex, name.getName());
		} // of if
	} // of setDocumentNameParameter()


	/***************************************************************
	 * Reads a resource name from the specified field.
	 * @param result the ResultSet
	 * @param fieldName the name of the field to read
	 * @return the created document name
	 * @throws SQLException thrown on SQL error. (may lead to transaction rollback)
	 */
	protected static DocumentName readDocumentName(ResultSet result, String fieldName)
	throws SQLException, InvalidDocumentNameException {
		String nameValue = result.getString(fieldName);
		if (nameValue == null) {
			return null;
		} // then
		// Only the name is stored in the column, so the folder is unknown.
		return new DocumentName(FolderName.UNKNOWN_FOLDER_NAME, nameValue);
	} // of readDocumentName()


	/***************************************************************
	 * Reads a document user from the specified field.
	 * @param result the ResultSet
	 * @param fieldName the name of the field to read
	 * @return the created document user
	 * @throws SQLException thrown on SQL error. (may lead to transaction rollback)
	 */
	protected static DocumentUser readUser(ResultSet result, String fieldName)
	throws SQLException {
		String userGuid = result.getString(fieldName);
		if (userGuid == null) {
			return null;
		} // then
		return new DocumentUser(userGuid);
	} // of readUser()


	// -------------------------------------------------------------------------
	// FOLDER QUERY HANDLING
	// -------------------------------------------------------------------------

	/**
	 * Auxillary method to construct a valid SQL local folder sub-query.
	 * @param columnName The name of the column containing the folder ID.
	 * @param folderIDs The list of folder IDs to check for
	 * @param query The query object to which SQL and parameters are added. If folderIDs is empty, no modification is done.
	 */
	protected static void appendFolderQuery(String columnName, long[] folderIDs, ExtendedQuery query) {
		// Null or empty folderIDs add no condition. Three IDs give "(col in (?,?,?))" with all
		// three values as parameters in order.
		if ((folderIDs != null) && (folderIDs.length > 0)) {
			if (folderIDs.length == 1) {
				// Optimized for just one folder
				query.addCondition("(" + columnName + " = ?) ", "and", folderIDs[0]);
			} else {
				// Multiple folders in result
				StringBuffer params = new StringBuffer();
				for (int i = 0; i < folderIDs.length; ++i) {
					if (i > 0) {
						params.append(',');
					} // of if
					params.append('?');
				} // of for
				query.addCondition("(" + columnName + " in (" + params.toString() + "))", "and", folderIDs);
			} // of if
		} // of if
	} // of appendFolderQuery()


	/** Closes a PreparedStatement without raising an exception.
	 *  If Exceptions need to be evaluated use close() instead.
	 */
	public static void closeQuietly(PreparedStatement prepared) {
		if (prepared != null) {
			try {
				prepared.close();
			} catch (SQLException e) {
				// ignore
			}
		}
	}

	
	/***************************************************************
	 * Gets the string representation of the Locale: "language_country".
	 * A null locale is represented by the specialID for all locales (UNKNOWN_LOCALE).
	 * @param locale the locale
	 * @return the locale ID.
	 */
	protected static String getLocaleID(Locale locale) {
		// Locale.GERMANY gives "de_DE". A language-only locale such as "de" gives "de_", and null
		// gives "*".
		return (locale == null) ? UNKNOWN_LOCALE : locale.getLanguage() + "_" + locale.getCountry();
	} // of getLocaleID()


	/***************************************************************
	 * Offers access to the log for subclasses.
	 * @return The ILogger (maybe null).
	 */
	protected ILogger getLog() {
		return mLog;
	}


	/**
	 * Logs the SQLException unless its type is one of the suppressed types.
	 * @param e The SQLException to log.
	 * @param suppressLogging Exception types to suppress logging for. It may be null.
	 */
	protected void logSqlException(SQLException e, SQLExceptionType...  suppressLogging) {
		if (mLog != null) {
			boolean doLog = true;
			// Enum constants are compared by identity. A null array means nothing is suppressed.
			if (suppressLogging != null) {
				SQLExceptionType type = getExceptionType(e);
				for (SQLExceptionType suppress : suppressLogging) {
					if (type == suppress) {
						doLog = false;
						break;
					}
				}
			}
			if (doLog) {
				mLog.log(2, "SQL exception.", e);
			}
		}
	}


	/**
	 * Must be implemented by the real database class, maps a SQLException to a SQLExceptionType.
	 * @param e The exception.
	 * @return The exception type.
	 */
	protected abstract SQLExceptionType getExceptionType(SQLException e);


	/**
	 * Subclasses map vendor-specific SQLExceptions to these values in getExceptionType.
	 */
	public enum SQLExceptionType {
		UNKNOWN,
		RECORD_ALREADY_EXISTS
	}

}
