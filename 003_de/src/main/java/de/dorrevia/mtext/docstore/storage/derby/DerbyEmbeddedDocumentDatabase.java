package de.dorrevia.mtext.docstore.storage.derby;

import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.docstore.storage.ConnectionException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.docstore.storage.TransactionException;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.debug.ILogger;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * Derby implementation of the CommonDocumentDatabase. The implementation is for embedded Derby and uses EmbeddedDataSource.
 */
public class DerbyEmbeddedDocumentDatabase extends DerbyDocumentDatabase {

	/**
	 * Counts calls to createDocumentDatabase in this process. disasterRecovery deletes a corrupt
	 * folder only while this is 1; on any later call it moves on to a new indexed folder instead.
	 */
	private static int CONNECT_ATTEMPTS = 0;
	private static volatile boolean INTEGRITY_CHECK_DONE = false;
	private final boolean mAutoShutdown;

	/**
	 * Maps a requested database name to the indexed name it was last connected under, so later
	 * calls go straight to that copy.
	 */
	private static final HashMap<String, String> DATABASE_COPY_MAP = new HashMap<String, String>();

	/**
	 * The backup folder is relative to the database folder. Backups are written here, and a
	 * restore reads from here plus the database name.
	 */
	private static String DERBY_BACKUP_LOCATION = "/dbbackups/";

	private static final String SHUTDOWN_SQL_STATE = "XJ015";

	private String mDatabaseName;

	/**
	 * Constructor. Does not connect to the JDBC data source.
	 * @param dataSource a configured JDBC data source
	 */
	public DerbyEmbeddedDocumentDatabase(DataSource dataSource, ILogger log) {
		this(dataSource, log, false);
	}

	/**
	 * Constructor. Does not connect to the JDBC data source.
	 * @param dataSource a configured JDBC data source
	 */
	public DerbyEmbeddedDocumentDatabase(DataSource dataSource, ILogger log, boolean autoShutdown) {
		super(dataSource, log);
		mAutoShutdown = autoShutdown;
	}

	/**
	 * This method creates Derby DB instance.
	 * If DB with the same name already exists in the same location, a new instance of Derby DB
	 * will be created, while using the name with index.
	 * 
	 * @param databaseFolderLocation
	 * @param log
	 * @param clientCachePassword password to protect the client cache
	 * @return
	 */
	public static DerbyDocumentDatabase createDocumentDatabase(File databaseFolderLocation, ILogger log, String clientCachePassword) {
		// Auto shutdown is on unless the property says otherwise.
		String autoShutdownProp = System.getProperty("dorrevia.env.derby.autoshutdown", "true");
		boolean autoShutdown = Boolean.parseBoolean(autoShutdownProp);
		return createDocumentDatabase(databaseFolderLocation, DerbyDocumentDatabase.DERBY_DATABASE_NAME, log, clientCachePassword, autoShutdown);
	}

	/**
	 * This method creates Derby DB instance.
	 * If DB with the same name already exists in the same location, a new instance of Derby DB
	 * will be created, while using the name with index.
	 * 
	 * @param databaseFolderLocation
	 * @param databaseName
	 * @param log
	 * @param clientCachePassword password to protect the client cache
	 * @param autoShutdown If the Derby DB instance will be shut down automatically, when not needed anymore
	 * @return
	 */
	@SuppressFBWarnings({ "SECPTI" })
	public static synchronized DerbyDocumentDatabase createDocumentDatabase(File databaseFolderLocation, String databaseName, ILogger log,
			String clientCachePassword, boolean autoShutdown) {

		Debug.message("Connecting to local cache in " + databaseFolderLocation.getAbsolutePath() + " for database " + databaseName, 4);

		String databaseNameWithID;
		// Incremented before any attempt, so the first call sees 1 in disasterRecovery.
		CONNECT_ATTEMPTS++;
		// Embedded Derby resolves the relative database names used below against this folder.
		System.setProperty("derby.system.home", databaseFolderLocation.getAbsolutePath());
		DerbyDocumentDatabase result = null;
		boolean tryToRestore = false;
		int tryToRestoreCount = 0;
		boolean incDbIndex = false;
		int nextDatabaseID = 0;
		databaseNameWithID = databaseName;
		// Reuse the indexed copy an earlier call fell back to, rather than retrying the primary
		// name.
		String copy = DATABASE_COPY_MAP.get(databaseName);
		if (copy != null) {
			databaseNameWithID = copy;
		}
		// Example: folder /data/cache and name DB give /data/cache/dbbackups/DB. The plain name is
		// used even for indexed copies, because only the primary database is backed up.
		String backupLocation = databaseFolderLocation.getAbsolutePath() + DERBY_BACKUP_LOCATION + databaseName;

		int retries = 0;
		int maxRetries = 20;
		// Only a positive integer overrides the default of 20. Surrounding blanks are trimmed, and
		// a non-numeric value is caught as an IllegalArgumentException.
		String maxRetriesProp = System.getProperty("dorrevia.env.derby.maxconnectretries", "");
		if (maxRetriesProp.length() > 0) {
			try {
				int value = Integer.parseInt(maxRetriesProp.trim());
				if (value > 0) {
					maxRetries = value;
				}
				else {
					Debug.message("Illegal value of dorrevia.env.derby.maxconnectrectries ("+maxRetriesProp+"). Using the default " +
							maxRetries + " instead", 3);
				}
			} catch (IllegalArgumentException e) {
				Debug.message("Illegal value of dorrevia.env.derby.maxconnectrectries ("+maxRetriesProp+"). Using the default " +
						maxRetries + " instead", 3);
			}
		}

		while (result == null) {
			// Attempts in new indexed folders count against the same limit.
			if (retries >= maxRetries) {
				throw new MTextRuntimeException("Cannot connect to the local cache at '"
						+ new File(databaseFolderLocation.getAbsolutePath(), databaseNameWithID) + "'. Max number of retries reached ("
						+ retries + "). Check the log for details.");
			}
			retries++;

			try {

				if (incDbIndex) {
					// Connection cannot be established using the current instance of Derby DB.
					// Creating a new instance of Derby DB will be attempted next, by incrementing index of DB.
					nextDatabaseID++;
					// Example: name DB gives DB1, DB2 and so on. The restore count restarts for
					// each new folder.
					databaseNameWithID = databaseName + nextDatabaseID;
					tryToRestoreCount = 0;
				}
				tryToRestoreCount++;
				// It makes sense to try restoring only if backup has been created.
				tryToRestore = tryToRestore & new File(backupLocation).exists();
				// The first attempt never restores, because tryToRestore starts false.
				result = connectDerbyDB(databaseFolderLocation, databaseNameWithID, clientCachePassword, log, autoShutdown, tryToRestore, backupLocation);

				// Only the unindexed database is primary, and backupDatabase acts only on the
				// primary one.
				result.setPrimaryDB(databaseName.equals(databaseNameWithID));

				result.setDatabaseFolderLocation(databaseFolderLocation.getAbsolutePath());

			} catch (SQLNonTransientConnectionException e) {
				// Raised for a database that connects but is unusable. disasterRecovery either
				// removes the folder, so the same name is retried, or requests a new index.
				incDbIndex = disasterRecovery(databaseFolderLocation, databaseNameWithID);

			} catch (ConnectionException e) {

				File dirDB = new File(databaseFolderLocation.getAbsolutePath(), databaseNameWithID);

				boolean alreadyInUse = isDBAlreadyInUseException(e);

				if (!alreadyInUse) {
					// In general, folder must be deleted, before trying to restore the last saved state.
					if (isCannotCreateDirectoryException(e)) {
						String message = "Cannot create local cache at " + dirDB + ":\n" + extractSqlExceptionMessages(e);
						Debug.message(message, 1);
						// A folder that cannot be created is unlikely to succeed on a retry, so at
						// most 5 attempts are made. A lower configured limit is kept.
						maxRetries = Math.min(5, maxRetries);
					}

					// The restore failed because the folder already exists. A plain connect probes
					// whether the folder is usable. If it is, it is then removed below so the next
					// restore can recreate it. If the probe fails, the folder is treated as in
					// use.
					if (tryToRestore && isDirExistsException(e)) {
						try {
							DerbyDocumentDatabase db = connectDerbyDB(databaseFolderLocation, databaseNameWithID, clientCachePassword, log,
									autoShutdown, false, backupLocation);
							db.disconnect();
							db = null;
							alreadyInUse = false;

						} catch (ConnectionException te) {
							alreadyInUse = true;
						} catch (TransactionException te) {
							alreadyInUse = true;
						} catch (SQLNonTransientConnectionException te) {
							alreadyInUse = true;
						}
					}
					if (!alreadyInUse) {
						// another instance may be using this database, though there was a File Exists error above...
						// make another attempt after reading the exception hierachy
						File dbLckFile = new File(dirDB, "/db.lck");
						if (dbLckFile.exists()) {
							if (!dbLckFile.delete()) {
								alreadyInUse = true;
							}
						}
						if (!alreadyInUse) {
							alreadyInUse = !deleteDir(dirDB);
						}
					}
				}
				// In use means the next attempt moves to a new index; otherwise the same name is
				// retried in the freshly emptied folder.
				incDbIndex = alreadyInUse;

				// Restore is tried at most once per folder, on the attempt right after the first
				// failure. It is not tried when the backup itself cannot be restored.
				if (tryToRestoreCount > 1 || isUnableRestoreBackupException(e)) {
					tryToRestore = false;
				}
				else {
					tryToRestore = true;
				}
				// Errors from the three expected cases are handled above without being reported.
				if (!isDBAlreadyInUseException(e) && !isUnableRestoreBackupException(e) && !isDirExistsException(e)) {
					Debug.reportException(
							"Unexpected ConnectionException occured during attemp to connect to local cache (Derby DB)",
							e);
				}
			}
		}

		Debug.message("Local cache for database " + databaseName + " connected as " + databaseNameWithID, 4);
		if (!databaseName.equals(databaseNameWithID)) {
			DATABASE_COPY_MAP.put(databaseName, databaseNameWithID);
		}
		return result;
	}

	@SuppressFBWarnings({ "SECPTI" })
	private static synchronized boolean disasterRecovery(File databaseFolderLocation, String databaseNameWithID) {

		boolean incDbIndex = false;
		File dirDB = new File(databaseFolderLocation.getAbsolutePath(), databaseNameWithID);
		Debug.message("Failed to connect to '" + dirDB + "'. The database is probably corrupt.", 2);
		// Only on the first connect attempt the corrupt database is removed;
		// otherwise a new database is created in a different folder.
		if (CONNECT_ATTEMPTS == 1) {
			try {
				shutdownDerbyDB();
			} catch (Throwable t) {

			}

			File dbLckFile = new File(dirDB, "/db.lck");
			// If the lock file cannot be removed, the folder is not deleted and a new index is
			// requested.
			if (dbLckFile.exists() && !dbLckFile.delete()) {
				incDbIndex = true;
			} else
				incDbIndex = !deleteDir(dirDB);

			if (incDbIndex) {
				Debug.message("Unable to remove the corrupt database, some files are in use. New database will be created in a new folder.", 2);
			} else
				Debug.message("Successfully removed the corrupt database.", 2);
		} else {
			incDbIndex = true;
			Debug.message("Attempting to create a new database in a different folder.", 2);
		}
		return incDbIndex;
	}

	/**
	 * Read once and cached. It defaults to true when the setting is missing or unreadable.
	 */
	private boolean isBackupEnabled() {
		if (mBackupEnabled == null) {
			boolean backup = true;
			try {
				backup = SerieMContext.getInstance().getBoolean(new String[] { "MTextClient" }, "backupDerbyDb", true);
			} catch (ContextBooleanFormatException e1) {
			} catch (ContextException e1) {
			}

			mBackupEnabled = backup;

		}
		return mBackupEnabled;
	}
	
	@Override
	public void backupDatabase() {
		if(isPrimaryDB() && isBackupEnabled()) {
			// Runs on its own thread so the caller does not wait for the backup. SQL and storage
			// errors are only reported.
			Thread backupThread = new Thread() {
				@Override
				public void run() {
					
					try {
						// Holding the disconnect lock and then the database lock keeps a
						// disconnect from closing the connection during the backup.
						synchronized(mDisconnectLock)  {
							lockDB();
							try {
								// Need to recheck, after current operation in the queue has been finished.
								if (isConnected()) {
									String sqlstmt = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
									Connection jdbConnection = getJDBConnection();
									CallableStatement cs = jdbConnection.prepareCall(sqlstmt);
									try {
										// Derby writes the backup into a subfolder named after the
										// database. For the primary database this matches
										// backupLocation in createDocumentDatabase.
										cs.setString( 1, getDatabaseFolderLocation() + DERBY_BACKUP_LOCATION);
										cs.execute();
									}
									finally {
										cs.close();
									}
								}
							}
							finally {
								unlockDB();
							}
						}
					} catch (SQLException e) {
						Debug.reportException(e.getMessage(), e);
					} catch (SeriousStorageException e) {
						Debug.reportException(e.getMessage(), e);
					}
				}
			};
			backupThread.start();
		}
	}

	@Override
	public void disconnect() throws ConnectionException, TransactionException {
		super.disconnect();
		// The whole embedded engine is shut down only once this connection is really closed.
		if (mAutoShutdown && !mConnection.isConnected()) {
			shutdownDerbyDB();
		}
	}

	/**
	 * @return the name of the Derby database
	 */
	public String getDatabaseName() {
		return mDatabaseName;
	}

	void setDatabaseName(String databaseName) {
		mDatabaseName = databaseName;
	}

	/**
	 * shuts down Derby embedded instance
	 * @throws ConnectionException 
	 */
	private static synchronized void shutdownDerbyDB() throws ConnectionException {
		try {
			// A shutdown request returns no connection. Success is reported by Derby as an
			// SQLException.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		}
		catch (SQLException se) {
			String sqlState = se.getSQLState();
			// Either state counts as a successful shutdown. Any other state is rethrown.
			if (SHUTDOWN_SQL_STATE.equals(sqlState) || "08001".equals(sqlState)) {
				// Database shut down normally
			}
			else {
				throw new ConnectionException(se);
			}
		}
	}

	/**
	 * @param sqlState A SQL state.
	 * 
	 * @return boolean which indicates whether error is of type unable to restore backup
	 */
	private static boolean isUnableRestoreBackupSqlState(String sqlState) {
		if ("XBM0Q".equals(sqlState) ||
				"XSDG6".equals(sqlState) ||
				"XBM0Y".equals(sqlState) ||
				"XSLAS".equals(sqlState) ||
				"XBM06".equals(sqlState) ||
				"XCY03".equals(sqlState)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The helpers below check only the direct cause and its chain of next exceptions.
	 */
	private static boolean isUnableRestoreBackupException(ConnectionException e) {
		if (e.getCause() instanceof SQLException) {
			for (SQLException sqlEx = (SQLException) e.getCause(); sqlEx != null; sqlEx = sqlEx.getNextException()) {
				String sqlState = sqlEx.getSQLState();
				if (sqlState != null && isUnableRestoreBackupSqlState(sqlState)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isDirExistsSqlState(String sqlState) {
		return "XBM0J".equals(sqlState); /* Directory MSG1 already exists */
	}

	private static boolean isDirExistsException(ConnectionException e) {
		if (e.getCause() instanceof SQLException) {
			for (SQLException sqlEx = (SQLException) e.getCause(); sqlEx != null; sqlEx = sqlEx.getNextException()) {
				String sqlState = sqlEx.getSQLState();
				if (sqlState != null && isDirExistsSqlState(sqlState)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isCannotCreateDirectoryException(ConnectionException e) {
		if (e.getCause() instanceof SQLException) {
			for (SQLException sqlEx = (SQLException) e.getCause(); sqlEx != null; sqlEx = sqlEx.getNextException()) {
				String sqlState = sqlEx.getSQLState();
				// This is a prefix match, so states that extend this code also count.
				if (sqlState != null && sqlState.startsWith("XBM0H")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param sqlState A SQL state.
	 * 
	 * @return boolean which indicates whether error is of type database is in use of another instance
	 */
	private static boolean isDBAlreadyInUseSQLState(String sqlState) {
		return "XSDB6".equals(sqlState) ||
				"XSDB7".equals(sqlState) ||
				"XSDB8".equals(sqlState);
	}

	private static boolean isDBAlreadyInUseException(ConnectionException e) {
		if (e.getCause() instanceof SQLException) {
			for (SQLException sqlEx = (SQLException) e.getCause(); sqlEx != null; sqlEx = sqlEx.getNextException()) {
				String sqlState = sqlEx.getSQLState();
				if (sqlState != null && isDBAlreadyInUseSQLState(sqlState)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressFBWarnings({ "SECPTI" })
	private static boolean deleteDir(File dir) {
		// Deletes depth first and stops at the first entry that cannot be deleted. A false result
		// is treated by callers as the folder being in use.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	private static DerbyDocumentDatabase connectDerbyDB(File databaseLocation, String databaseName, String clientCachePassword, ILogger log,
			boolean autoShutdown, boolean tryToRestore, String backupLocation) throws ConnectionException, SQLNonTransientConnectionException {
		// note that the database name has to be unique, otherwise the data of other
		// databases might be lost...
		EmbeddedDataSource ds = new EmbeddedDataSource();
		ds.setDatabaseName(databaseName);

		String connectionAtributes = "";
		// Either restore from the backup or create the database if it is missing.
		if (tryToRestore) {
			connectionAtributes = "createFrom=" + backupLocation;
		}
		else {
			ds.setCreateDatabase("create");
		}
		if (clientCachePassword != null && clientCachePassword.length() > 0) {
			if (connectionAtributes.length() > 0) {
				connectionAtributes += ";";
			}
			// Example: with a restore and password abc, the attributes are
			// createFrom=<backup>;bootPassword=abc#####. Encryption settings are added only when
			// creating, not when restoring.
			connectionAtributes += "bootPassword=" + ensurePasswordLength(clientCachePassword);
			if (!tryToRestore) {
				connectionAtributes += ";dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding";
			}
		}
		if (connectionAtributes.length() > 0) {
			ds.setConnectionAttributes(connectionAtributes);
		}

		// The logger is set only after the schema check succeeds.
		DerbyEmbeddedDocumentDatabase result = new DerbyEmbeddedDocumentDatabase(ds, null, autoShutdown);
		try {
			result.connect();
			int version = DerbyDatabase.ensureDatabaseSchema(result);
			if (version == -1) {
				Debug.message("New local cache database " + databaseName + " has been created in " + databaseLocation.getAbsolutePath(), 3);
			}
			result.setLog(log);

			result.setDatabaseName(databaseName);
		} catch (ConnectionException ex) {
			throw ex;
		} catch (SeriousStorageException ex) {
			throw new RuntimeException("Error during creation of Derby document database.", ex);
		} catch (SQLNonTransientConnectionException ex) {
			throw ex;
		} catch (SQLException ex) {
			if ("08003".equals(ex.getSQLState()) || "XSAI2".equals(ex.getSQLState())) {
				// These two states are treated as a corrupt database, so the caller goes through
				// disasterRecovery.
				throw new SQLNonTransientConnectionException(ex);
			}
			throw new RuntimeException("Error during creation of Derby document database.", ex);
		}
		
		if (INTEGRITY_CHECK_DONE)
			return result;

		// The flag is set before the check, so only the first connect in the process is verified,
		// even if the check fails. Any SQL failure in the check becomes a corrupt-database signal.
		INTEGRITY_CHECK_DONE = true;

		// Integrity check is time consuming, so it should not be performed more than once.

		long before = System.currentTimeMillis();

		try {
			result.verifyIntegrity(2000);
		} catch (SQLNonTransientConnectionException fe) {
			throw fe;
		} catch (SQLException ex) {
			throw new SQLNonTransientConnectionException(ex);
		} catch (SeriousStorageException ex) {
			throw new RuntimeException("Error during creation of Derby document database.", ex);
		} finally {
			long after = System.currentTimeMillis();
			Debug.message("Derby integrity check took " + (after - before) + " ms", 4);
		}
		return result;
	}

	/**
	 * Pads with # up to 8 characters: abc gives abc#####. Longer passwords are returned unchanged.
	 * The result must stay stable, because it is the boot password of an existing encrypted
	 * database.
	 */
	private static String ensurePasswordLength(String password) {
		if (password.length() >= 8) {
			return password;
		}
		String result = password;
		for (int i=password.length(); i<8; i++) {
			result += "#";
		}
		return result;
	}

	@Override
	protected boolean processPropertyValue(Object values) {
		// process all values when empty metadata is supported
		return mSupportEmptyMetadata ? true : super.processPropertyValue(values);
	}

	@Override
	protected boolean compareProperties(MultiProperties original, Properties prop) {
		// A null original never matches.
		if (original != null && original.equals(prop, false)) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the first SQLException in the cause chain and lists its whole next-exception chain,
	 * one state/code/message line per exception.
	 */
	private static String extractSqlExceptionMessages(Throwable e) {
		StringBuilder result = new StringBuilder();
		while (e != null) {
			if (e instanceof SQLException) {
				SQLException sqlEx = (SQLException)e;
				while (sqlEx != null) {
					if (result.length() > 0) {
						result.append("\n");
					}
					result.append(sqlEx.getSQLState() + "/" + sqlEx.getErrorCode() + "/" + sqlEx.getMessage());
					sqlEx = sqlEx.getNextException();
				}
				break;
			}
			e = e.getCause();
		}
		return result.toString();
	}


}
