/*
 * Uses a Derby database on a shared network server as the document store and adds row locks
 * through SELECT ... FOR UPDATE. createDocumentDatabase parses "host[:port]", creates the database
 * if needed and ensures its schema. lockResource locks an existing resource row. lockFolder locks
 * a folder row, inserting the row first when it is absent and then calling itself to take the
 * lock. Each lock depends on the statement left open in the caller's transaction.
 */
package de.dorrevia.mtext.docstore.storage.derby;

import de.dorrevia.mtext.docstore.storage.LockableDocumentDB;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.RecordAlreadyExistsException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.debug.ILogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.derby.jdbc.ClientDataSource;

public class DerbyNetworkDocumentDatabase extends DerbyDocumentDatabase implements LockableDocumentDB
{
    public DerbyNetworkDocumentDatabase(DataSource dataSource, ILogger log)
	{
        super(dataSource, log);
	}

    /**
     * "cachehost:1527" gives host "cachehost" and port 1527; without a colon, the data source's
     * default port is used. A non-numeric port throws NumberFormatException.
     */
    public static DerbyDocumentDatabase createDocumentDatabase(String sharedPersistentCache, String docStoreName, ILogger log)
    {
        ClientDataSource ds;
        DerbyDocumentDatabase result;
        ds = new ClientDataSource();
        String host = sharedPersistentCache;
        if (sharedPersistentCache.contains(":")) {
	        String port = sharedPersistentCache.substring(sharedPersistentCache.indexOf(':') + 1);
	        ds.setPortNumber(Integer.parseInt(port));
	        host = sharedPersistentCache.substring(0, sharedPersistentCache.indexOf(':'));
        }
        ds.setServerName(host);
        
        ds.setDatabaseName(docStoreName);
        ds.setCreateDatabase("create");
        
        result = new DerbyNetworkDocumentDatabase(ds, Debug.getLog());
        // Unlike the embedded variant, there is no retry or recovery: any storage or SQL failure
        // becomes a RuntimeException.
        try {
            result.connect();
            int version = DerbyDatabase.ensureDatabaseSchema(result);
            if (version == -1)
            {
                Debug.message("New remote cache database " + docStoreName + " has been created in " + sharedPersistentCache, 3);
            }
            result.setLog(log);
        } catch (SeriousStorageException ex) {
            throw new RuntimeException("Error during creation of Derby document database.", ex);
        } catch (SQLException ex) {
            throw new RuntimeException("Error during creation of Derby document database.", ex);
        }
        return result;
	}


    @SuppressFBWarnings("SECSQLIJDBC")
	@Override
	public void lockResource(Long folderId, DocumentName resName) throws SeriousStorageException,NotAllowedException
    {
        // If no row matches, nothing is locked and the method returns normally.
        String name = resName.getName();
        try {
        	PreparedStatement prepared = getJDBConnection()
			.prepareStatement("select RESIDENT from " + getDatabasePrefix() + "MXCSRESOURCE WHERE RESFOLDER= ? AND RESNAME= ? for update");
			prepared.setLong(1, folderId);
			prepared.setString(2, name);
			ResultSet result = prepared.executeQuery();
			// The statement stays open: closing it would release the row lock before the
			// transaction ends.
			if (result.next()) {
				// The value itself is not used; only the fetched row matters.
				result.getLong("RESIDENT");
			}
		} catch (SQLException e) {
            handleSQLExceptionCarefully(e);
		}
    }
    @SuppressFBWarnings("SECSQLIJDBC")
    @Override
	public void lockFolder(String folderName) throws SeriousStorageException,  NotAllowedException
	{
    	try {
			PreparedStatement prepared = getJDBConnection()
			.prepareStatement("select FLDRNAME from " + getDatabasePrefix() + "MXCSFOLDERLOCKS WHERE FLDRNAME= ? for update");
			prepared.setString(1, folderName);
			ResultSet result = prepared.executeQuery();
			// As in lockResource, the statement that found the row stays open to keep the lock.
			if (result.next()) {
				result.getString("FLDRNAME");
			} else {
				// No row, so nothing is locked yet and the select can be closed.
				prepared.close();
				// insert
				try (PreparedStatement insert = getJDBConnection()
				.prepareStatement("insert into " + getDatabasePrefix() + "MXCSFOLDERLOCKS  (FLDRNAME) values (?)")) {
					insert.setString(1, folderName);
					try {
						insert.executeUpdate();
					} catch (SQLException e) {
						try {
							// RecordAlreadyExistsException means a concurrent transaction inserted
							// the same folder; the recursive call below then finds and locks that
							// row.
							handleSQLExceptionCarefully(e);
						} catch (RecordAlreadyExistsException e1) {
							// another transaction locks and inserts this folder
						}
					}
				}
				// The second call finds the row just inserted and locks it through the branch
				// above.
				lockFolder(folderName);
			}
		} catch (SQLException e) {
            handleSQLExceptionCarefully(e);
		}
	}
}
