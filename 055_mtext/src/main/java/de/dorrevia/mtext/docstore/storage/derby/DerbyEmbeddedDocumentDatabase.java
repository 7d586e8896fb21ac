/*
 * Opens a Derby document store embedded in a local folder, retrying until a connection works or
 * the retry limit is reached. On each failed attempt it either restores from a backup folder,
 * deletes a corrupt or abandoned database directory, or moves on to a new numbered folder.
 * createDocumentDatabase runs that loop, connectDerbyDB builds the data source and connects, and
 * the SQLState checks choose the next step. Static state is shared by every call in the JVM: the
 * name-to-copy map, the call counter that allows deletion only on the first call, and the flag
 * that limits the integrity check to one run. Instances can back themselves up on a background
 * thread and can shut the engine down on disconnect.
 */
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

public class DerbyEmbeddedDocumentDatabase extends DerbyDocumentDatabase
{
    /**
     * Maps a requested database name to the numbered copy that replaced it, so later calls in the
     * same JVM start with that copy. It is read and written only inside the synchronized
     * createDocumentDatabase.
     */
    private final static HashMap<String, String> DATABASE_COPY_MAP = new HashMap<String, String>();
	/**
	 * Subfolder of the database folder that is used both as the target of SYSCS_BACKUP_DATABASE
	 * and, with the base database name appended, as the createFrom source for a restore.
	 */
	private static String DERBY_BACKUP_LOCATION = "/dbbackups/";
	/**
	 * Derby reports a successful system-wide shutdown by throwing an SQLException with this state.
	 */
	private static final String SHUTDOWN_SQL_STATE = "XJ015";
	
    private final boolean mAutoShutdown;
    private String mDatabaseName;
    /**
     * Counts calls of the five-argument createDocumentDatabase; disasterRecovery deletes a corrupt
     * directory only while this is 1.
     */
    private static int CONNECT_ATTEMPTS;
    /**
     * Set by the first connectDerbyDB call that gets past connecting, before its integrity check
     * runs, so the check runs at most once per JVM even if it fails.
     */
    private volatile static boolean INTEGRITY_CHECK_DONE;

    public DerbyEmbeddedDocumentDatabase(DataSource dataSource, ILogger log)
	{
    	this(dataSource, log, false);
	}

    public DerbyEmbeddedDocumentDatabase(DataSource dataSource, ILogger log, boolean autoShutdown)
	{
        super(dataSource, log);
        mAutoShutdown = autoShutdown;
	}

    /**
     * The property defaults to "true", so this entry point shuts the engine down on disconnect
     * unless told otherwise, unlike the two-argument constructor; any value other than "true"
     * (ignoring case) gives false.
     */
    public static DerbyDocumentDatabase createDocumentDatabase(final File databaseFolderLocation, ILogger log, String clientCachePassword)
    {
    	String autoShutdownProp = System.getProperty("dorrevia.env.derby.autoshutdown", "true");
    	boolean autoShutdown = Boolean.parseBoolean(autoShutdownProp);
    	return createDocumentDatabase(databaseFolderLocation, DERBY_DATABASE_NAME, log, clientCachePassword, autoShutdown);
    }

    @SuppressFBWarnings("SECPTI")
    public static synchronized DerbyDocumentDatabase createDocumentDatabase(final File databaseFolderLocation, String databaseName, ILogger log, String clientCachePassword, boolean autoShutdown)
    {
        Debug.message("Connecting to local cache in " + databaseFolderLocation.getAbsolutePath() + " for database " + databaseName, 4);
        CONNECT_ATTEMPTS++;

        // This is a JVM-wide Derby setting, so it changes where every embedded database name in
        // the process is resolved.
        System.setProperty("derby.system.home", databaseFolderLocation.getAbsolutePath());
        DerbyDocumentDatabase result = null;
        boolean tryToRestore = false;
    	int tryToRestoreCount = 0;
    	boolean incDbIndex = false;
		int nextDatabaseID = 0;     
        String databaseNameWithID = databaseName;
        // A copy recorded by an earlier call replaces the base name for the first attempt.
        String copy = DATABASE_COPY_MAP.get(databaseName);
        if (copy != null) {
        	databaseNameWithID = copy;
        }
        
        // Built from the base name, not the numbered one, so every numbered copy restores from the
        // same backup.
        String backupLocation = databaseFolderLocation.getAbsolutePath() + DERBY_BACKUP_LOCATION + databaseName;
        
        // Every loop pass counts as one retry, whichever branch ran. A positive
        // dorrevia.env.derby.maxconnectretries replaces the default of 20; zero, negative or
        // non-numeric values keep 20. NumberFormatException is an IllegalArgumentException.
        int retries = 0;
        int maxRetries = 20;
        String maxRetriesProp = System.getProperty("dorrevia.env.derby.maxconnectretries", "");
        if (maxRetriesProp.length() > 0) {
	        try {
	        	int value = Integer.parseInt(maxRetriesProp.trim());
	        	if (value > 0)
	        	{
	        		maxRetries = value;
	        	}
	        	else
	        	{
	        		Debug.message("Illegal value of dorrevia.env.derby.maxconnectrectries (" + maxRetriesProp + "). Using the default " + maxRetries + " instead", 3);
	        	}
	        }
	        catch (IllegalArgumentException e)
	        {
        		Debug.message("Illegal value of dorrevia.env.derby.maxconnectrectries (" + maxRetriesProp + "). Using the default " + maxRetries + " instead", 3);
	        }
        }

    	// Each pass either assigns result or, in a catch block, sets incDbIndex and tryToRestore
    	// for the next pass; any other exception leaves the loop and the method.
    	while (result == null) {
    		
    		// The check comes before the increment: with maxRetries 20, passes 1 to 20 run and the
    		// 21st throws, reporting 20.
    		if (retries >= maxRetries)
    		{
    			throw new MTextRuntimeException("Cannot connect to the local cache at '" + new File(databaseFolderLocation.getAbsolutePath(), databaseNameWithID) + "'. Max number of retries reached (" + retries + "). Check the log for details.");
    		}

    		retries++;
    		
    		try {
		        
	            // Example: base name "docs" becomes "docs1" on the first switch and "docs2" on the
	            // next; the catch blocks recompute incDbIndex on every failure.
	            if (incDbIndex) {
	            	nextDatabaseID++;
	            	databaseNameWithID = databaseName + nextDatabaseID;
	            	
	            	// reset because we try to create a new DB, not restore
	            	tryToRestoreCount = 0;
	            }
	            
	            tryToRestoreCount++;
	
	            // tryToRestore starts false, so the first pass always creates or opens the
	            // database; a restore is attempted only while the backup folder exists.
	            tryToRestore &= (new File(backupLocation)).exists();
	            
	            result = connectDerbyDB(databaseFolderLocation, databaseNameWithID, clientCachePassword, log, autoShutdown, tryToRestore, backupLocation);
	            // Only the unnumbered database counts as primary, and backupDatabase acts only on
	            // the primary.
	            result.setPrimaryDB(databaseName.equals(databaseNameWithID));
	            result.setDatabaseFolderLocation(databaseFolderLocation.getAbsolutePath());
	            
    		} catch (SQLNonTransientConnectionException e) {
        		
        		// tryToRestore is left unchanged here; disasterRecovery only decides whether the
        		// next pass uses a new folder.
        		incDbIndex = disasterRecovery(databaseFolderLocation, databaseNameWithID);

    		} catch (ConnectionException e) {

    			File dirDB = new File(databaseFolderLocation.getAbsolutePath(), databaseNameWithID);
                // Lock-related states mean another process holds the directory, so it must not be
                // deleted.
                boolean alreadyInUse = isDBAlreadyInUseException(e);
	            if (!alreadyInUse) {
		            if (isCannotCreateDirectoryException(e))
		            {
		            	String message = "Cannot create local cache at " + dirDB + ":\n" + extractSqlExceptionMessages(e);
		                Debug.message(message, 1);

		            	// max retry value with cannot create directory must be lower
		            	// because this errors is likely to happen again so lower retry attempts make sense
	                    maxRetries = Math.min(5, maxRetries);
		            }
	            	
	            	// A restore refused because the directory exists is probed with a plain
	            	// connect: if that connect and disconnect succeed, nothing holds the folder
	            	// and it is deleted below so the next restore can recreate it; any failure of
	            	// the probe treats it as in use.
	            	if (tryToRestore && isDirExistsException(e)) {
	                    // probably directory already exists - failure may not be "serious" in this case - try to reconnect
		        			
		        			try {
		    	                DerbyDocumentDatabase db = connectDerbyDB(databaseFolderLocation, databaseNameWithID, clientCachePassword, log, autoShutdown, false, backupLocation);
		    	                db.disconnect();
		    	                db = null;
		    	                alreadyInUse = false;
		        			} catch (ConnectionException ex) {
		        				alreadyInUse = true;
		        			} catch (TransactionException ex) {
		        				alreadyInUse = true;
							} catch (SQLNonTransientConnectionException ex) {
								alreadyInUse = true;
							}
	                    }
	                    
		    		// The lock file is removed first; if it or any part of the directory cannot be
		    		// deleted, the next pass moves to a new numbered folder.
		    		if (!alreadyInUse) {
		                File dbLckFile = new File(dirDB, "/db.lck");
		                if (dbLckFile.exists() && !dbLckFile.delete()) {
		                    alreadyInUse = true;
		                } else {
		                	alreadyInUse = !deleteDir(dirDB);
		                }
		            }
	            }
	            incDbIndex = alreadyInUse;
	            // Trace: pass 1 (count 1) fails with an ordinary error, so tryToRestore becomes
	            // true; pass 2 (count 2) restores if the backup exists and, if it fails,
	            // tryToRestore becomes false; after an index switch the count starts again from 1.
	            if (tryToRestoreCount <= 1 && !isUnableRestoreBackupException(e)) {
	            	tryToRestore = true;
	            } else {
	            	tryToRestore = false;
	            }
                // Lock, restore and directory-exists failures are expected while recovering and
                // are not reported.
                if (!isDBAlreadyInUseException(e) && !isUnableRestoreBackupException(e) && !isDirExistsException(e)) {
                    Debug.reportException("Unexpected ConnectionException occured during attemp to connect to local cache (Derby DB)", e);
                } 
    		}
    	}

    	Debug.message("Local cache for database " + databaseName + " connected as " + databaseNameWithID, 4);
    	
    	if (!databaseName.equals(databaseNameWithID))
    	{
    		// The map is written only when a numbered copy was used, so an entry is never cleared
    		// once set.
    		DATABASE_COPY_MAP.put(databaseName, databaseNameWithID);
    	}
    	return result;
    }

	@SuppressFBWarnings("SECPTI")
	private static synchronized boolean disasterRecovery(final File databaseFolderLocation, String databaseNameWithID)
	{
		boolean incDbIndex = false;
		File dirDB = new File(databaseFolderLocation.getAbsolutePath(), databaseNameWithID);

		Debug.message("Failed to connect to '" + dirDB + "'. The database is probably corrupt.", 2);

		if (CONNECT_ATTEMPTS == 1)
		{
	        // try to shut down the database
	        try {
	        	// Shutting the engine down first releases its open files so that the deletion
	        	// below can succeed; any failure is ignored.
	        	shutdownDerbyDB();
			} catch (Throwable e) {
				// ignore
			}

	        // cleanup and create a new database
			File dbLckFile = new File(dirDB, "/db.lck");
			if (dbLckFile.exists() && !dbLckFile.delete())
			{
				incDbIndex = true;
			}
			else
			{
				incDbIndex = !deleteDir(dirDB);
			}

			if (incDbIndex) {
                Debug.message("Unable to remove the corrupt database, some files are in use. New database will be created in a new folder.", 2);
                
			}
			else
			{
                Debug.message("Successfully removed the corrupt database.", 2);
			}
		}
		else
		{
			incDbIndex = true;
            Debug.message("Attempting to create a new database in a different folder.", 2);
		}
		return incDbIndex;
	}
	
	/**
	 * Reads the client context flag once and caches it in mBackupEnabled; a format or context
	 * error keeps the default of true.
	 */
	private boolean isBackupEnabled()
	{
		if (mBackupEnabled == null) {
			boolean backup = true;
			try
			{
				backup = SerieMContext.getInstance().getBoolean(new String[]{"MTextClient"}, "backupDerbyDb", true);
			}
			catch (ContextBooleanFormatException e)
			{
				// ignore
			}
			catch (ContextException e)
			{
				// ignore
			}
			mBackupEnabled = backup;
		}
		return mBackupEnabled;
	}
	
	@Override
	public void backupDatabase()
	{
		// Runs asynchronously and only for the primary database; errors are reported, never thrown
		// to the caller.
		if (isPrimaryDB() && isBackupEnabled())
		{
			Thread backupThread = new Thread()
			{
				@Override
				public void run()
				{
					try {
						// Both locks are held for the whole backup and isConnected is checked
						// inside them, so a backup starts only on a connection that was open when
						// the locks were taken.
						synchronized (mDisconnectLock)
			            {
							lockDB();
							try {
								if (isConnected()) {
									String sqlstmt =
										"CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
									
									Connection jdbConnection = getJDBConnection();
									CallableStatement cs = jdbConnection.prepareCall(sqlstmt);
									try {
										cs.setString(1, getDatabaseFolderLocation() + DERBY_BACKUP_LOCATION);
										cs.execute();
									}
									finally {
										cs.close();
									}
								} 
							}
							finally 
							{
								unlockDB();
							}
						}
					} 
					catch (SQLException e) {
						Debug.reportException(e.getMessage(), e);
					}
					catch (SeriousStorageException e) {
						Debug.reportException(e.getMessage(), e);
					}
				}
			};
			backupThread.start();
		}
	}

	@Override
	public void disconnect() throws ConnectionException, TransactionException
	{
		super.disconnect();
		// The engine-wide shutdown happens only after the connection reports that it is no longer
		// connected.
		if (mAutoShutdown && !mConnection.isConnected())
		{
			shutdownDerbyDB();
		}
	}

    public String getDatabaseName() {
		return mDatabaseName;
	}

    void setDatabaseName(String databaseName) {
		this.mDatabaseName = databaseName;
	}

    /**
     * Derby signals a successful engine shutdown by throwing, so XJ015 and 08001 are accepted
     * here; any other state becomes a ConnectionException.
     */
    private static synchronized void shutdownDerbyDB() throws ConnectionException
	{
		try {
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException e) {
			String sqlState = e.getSQLState(); 
			if (!SHUTDOWN_SQL_STATE.equals(sqlState) && !"08001".equals(sqlState)) {
				throw new ConnectionException(e);
			}
		}
	}

    /**
     * These states mark a restore from backup that cannot succeed; a match stops further restore
     * attempts in the retry loop.
     */
    private static boolean isUnableRestoreBackupSqlState(String sqlState) {
		return "XBM0Q".equals(sqlState) ||
			"XSDG6".equals(sqlState) ||
			"XBM0Y".equals(sqlState) ||
			"XSLAS".equals(sqlState) ||
			"XBM06".equals(sqlState) ||
			"XCY03".equals(sqlState);
	}

    /**
     * Walks the cause's SQLException chain through getNextException and skips null states; a cause
     * that is not an SQLException gives false. The three checks below walk the chain the same way.
     */
    private static boolean isUnableRestoreBackupException(ConnectionException e) {
    	if (e.getCause() instanceof SQLException) {
            SQLException sqlEx = (SQLException) e.getCause();
            do {
                String sqlState = sqlEx.getSQLState();
                if (sqlState != null) {
                    if (isUnableRestoreBackupSqlState(sqlState))
                    {
                    	return true;
                    }
                }
                sqlEx = sqlEx.getNextException();
            } while (sqlEx != null);
        }
        return false;
	}

	private static boolean isDirExistsSqlState(String sqlState) {
		return "XBM0J".equals(sqlState);
	}

    private static boolean isDirExistsException(ConnectionException e) {
    	if (e.getCause() instanceof SQLException) {
            SQLException sqlEx = (SQLException) e.getCause();
            do {
                String sqlState = sqlEx.getSQLState();
                if (sqlState != null) {
                    if (isDirExistsSqlState(sqlState))
                    {
                    	return true;
                    }
                }
                sqlEx = sqlEx.getNextException();
            } while (sqlEx != null);
        }
        return false;
	}

	/**
	 * Matches by prefix, unlike the exact comparisons in the other checks.
	 */
	private static boolean isCannotCreateDirectoryException(ConnectionException e) {
    	if (e.getCause() instanceof SQLException) {
            SQLException sqlEx = (SQLException) e.getCause();
            do {
                String sqlState = sqlEx.getSQLState();
                if (sqlState != null) {
                    if (sqlState.startsWith("XBM0H"))
                    {
                    	return true;
                    }
                }
                sqlEx = sqlEx.getNextException();
            } while (sqlEx != null);
        }
        return false;
	}

    private static boolean isDBAlreadyInUseSQLState(String sqlState) {
		return "XSDB6".equals(sqlState) ||
			"XSDB7".equals(sqlState) ||
			"XSDB8".equals(sqlState);
	}

	private static boolean isDBAlreadyInUseException(ConnectionException e) {
    	if (e.getCause() instanceof SQLException) {
            SQLException sqlEx = (SQLException) e.getCause();
            do {
                String sqlState = sqlEx.getSQLState();
                if (sqlState != null) {
                    if (isDBAlreadyInUseSQLState(sqlState))
                    {
                    	return true;
                    }
                }
                sqlEx = sqlEx.getNextException();
            } while (sqlEx != null);
        }
        return false;
	}

	@SuppressFBWarnings("SECPTI")
	private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
    
    /**
     * Throws SQLNonTransientConnectionException for failures that the caller handles through
     * disasterRecovery, and ConnectionException for the cases in the retry loop's other branch.
     */
    private static DerbyDocumentDatabase connectDerbyDB(File databaseLocation, String databaseName, String clientCachePassword, ILogger log, boolean autoShutdown, boolean tryToRestore, String backupLocation) throws ConnectionException, SQLNonTransientConnectionException
	{
        EmbeddedDataSource ds;
        DerbyEmbeddedDocumentDatabase result;
        
        ds = new EmbeddedDataSource();
        ds.setDatabaseName(databaseName);
        String connectionAtributes = "";
        // A restore uses createFrom instead of the create flag. Example with password "pw":
        // restoring gives "createFrom=<backup>;bootPassword=pw######", while creating gives the
        // create flag plus
        // "bootPassword=pw######;dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding".
        if (tryToRestore) {
        	connectionAtributes = "createFrom=" + backupLocation;
        } else {
        	ds.setCreateDatabase("create");
        }
        if (clientCachePassword != null && clientCachePassword.length() > 0) {
    		if (connectionAtributes.length() > 0) {
    			connectionAtributes = connectionAtributes + ";";
    		}
        	connectionAtributes = connectionAtributes + "bootPassword=" + ensurePasswordLength(clientCachePassword);
        	if (!tryToRestore) {
        		// The encryption settings are added only when creating, not when restoring.
        		connectionAtributes = connectionAtributes + ";dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding";
        	}
        }
        if (connectionAtributes.length() > 0) {
        	ds.setConnectionAttributes(connectionAtributes);
        }

        // The logger stays null during connect and the schema check and is set only after both
        // succeed.
        result = new DerbyEmbeddedDocumentDatabase(ds, null, autoShutdown);
        try {
            result.connect();
            int version = DerbyDatabase.ensureDatabaseSchema(result);
            if (version == -1)
            {
                Debug.message("New local cache database " + databaseName + " has been created in " + databaseLocation.getAbsolutePath(), 3);
            }
            result.setLog(log);
            result.setDatabaseName(databaseName); 
            
		} 
        catch (ConnectionException ex) {
            throw ex;
		} catch (SeriousStorageException ex) {
            throw new RuntimeException("Error during creation of Derby document database.", ex);
        } catch (SQLNonTransientConnectionException e) {
        	throw e;
        } catch (SQLException ex) {
            // These two states are turned into SQLNonTransientConnectionException so the caller
            // runs disasterRecovery; any other SQL error becomes a RuntimeException that ends the
            // retry loop.
            if ("08003".equals(ex.getSQLState())
            		|| "XSAI2".equals(ex.getSQLState())) {
            	throw new SQLNonTransientConnectionException(ex);
            }
            else {
                throw new RuntimeException("Error during creation of Derby document database.", ex);
            }
		}
        
        if (INTEGRITY_CHECK_DONE) {
        	return result;
        } else {
        	// Set before the check runs, so a failing check is not repeated. Any SQLException from
        	// the check sends the caller into disasterRecovery.
        	INTEGRITY_CHECK_DONE = true;
            long before = System.currentTimeMillis();
            try {
				result.verifyIntegrity(2000L);            
            } catch (SQLNonTransientConnectionException e) {
            	throw e;
            } catch (SQLException ex) {
            	throw new SQLNonTransientConnectionException(ex);
			} catch (SeriousStorageException e) {
				throw new RuntimeException("Error during creation of Derby document database.", e);
			}
            finally {
	            long after = System.currentTimeMillis();
	            Debug.message("Derby integrity check took " + (after-before) + " ms", 4);
            }
        }
        return result;
	}

    /**
     * Pads short passwords with '#' up to eight characters: "abc" becomes "abc#####"; longer ones
     * are returned unchanged.
     */
    private static String ensurePasswordLength(String clientCachePassword) {
		if (clientCachePassword.length() >= 8) {
			return clientCachePassword;
		} else {
			String result = clientCachePassword;
			for (int i = clientCachePassword.length(); i < 8; i++) {
				result = result + "#";
			}
			return result;
		}
	}
	
    @Override
    protected boolean processPropertyValue(Object values)
    {
        //
        // empty properties are allowed in the empty checks (value exists and is empty) but not
        // if there is value retrieval (we have nothing to return in this case)
        //
        return mSupportEmptyMetadata ? true : super.processPropertyValue(values);
    }

    @Override
    protected boolean compareProperties(MultiProperties original, Properties prop)
    {
        //
        // semi-strict comparison to avoid repeated DB updates
        //
        return original != null && original.equals(prop, false);
    }
    
    /**
     * Follows the cause chain to the first SQLException, then writes one "state/code/message" line
     * for each exception in its next-exception chain; the result is empty if the chain has no
     * SQLException.
     */
    private static String extractSqlExceptionMessages(Throwable e)
    {
        StringBuilder result = new StringBuilder();
        while (e != null)
        {
        	if (e instanceof SQLException)
        	{
        		SQLException sqlEx = (SQLException)e;
        		while (sqlEx != null)
        		{
        			if (result.length() > 0)
        			{
        				result.append("\n");
        			}
        			result.append(sqlEx.getSQLState() + "/" + sqlEx.getErrorCode() + "/" + sqlEx.getMessage());
        			sqlEx = sqlEx.getNextException();
        		}
        		break;
        	}
        	else
        	{
        		e = e.getCause();
        	}
        }
        return result.toString();
    }

}
