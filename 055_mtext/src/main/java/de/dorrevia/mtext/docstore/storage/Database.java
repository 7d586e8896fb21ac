/*
 * Declares the operations of a storage database: connecting and disconnecting, starting a
 * transaction at a given isolation level and ending it by commit or rollback, and reading or
 * updating the stored DatabaseInformation. Every connection, transaction and information method
 * declares checked storage exceptions.
 */
package de.dorrevia.mtext.docstore.storage;

import java.sql.SQLException;

public interface Database {

	/**
	 * Minimum schema version. DatabaseInformation.verifySchemaVersion rejects a stored version
	 * below 32 and accepts 32 or any higher value.
	 */
	public static final int EXPECTED_SCHEMA_VERSION = 32;

	public abstract void connect() throws ConnectionException;

	public abstract void disconnect() throws ConnectionException, TransactionException;

	public abstract boolean isConnected() throws ConnectionException;

	public abstract String getDatabasePrefix();

	public abstract void setDatabasePrefix(String prefix);

	public abstract boolean startTransaction(TransactionIsolationLevel isolationLevel) throws ConnectionException, TransactionException;

	public abstract void commitTransaction() throws ConnectionException, TransactionException;

	public abstract void rollbackTransaction() throws ConnectionException, TransactionException;

	/**
	 * The flag selects the ending, with true meaning commit and false meaning rollback.
	 */
	public abstract void closeTransaction(boolean commit) throws ConnectionException,
		TransactionException;

	public abstract DatabaseInformation getDatabaseInformation() throws SeriousStorageException;

	public abstract DatabaseInformation readDatabaseInformation() throws SeriousStorageException,
		SQLException;

	public DatabaseInformation tryGetDatabaseInformation();

	public abstract void updateDatabaseInformation(DatabaseInformation databaseInformation) throws SeriousStorageException,
		SQLException;
}
