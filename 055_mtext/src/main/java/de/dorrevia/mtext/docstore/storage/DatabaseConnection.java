/*
 * Wraps one JDBC connection from a DataSource and counts nested use of it. Only the first connect
 * opens the connection and only the matching last disconnect closes it. Only the outermost
 * startTransaction sets the isolation level and turns autocommit off, and only the outermost
 * commit or rollback reaches the database. A caller must connect before starting a transaction,
 * because the transaction methods throw NotConnectedException while no connection is held. Every
 * SQLException is logged at level 2 and rethrown as a ConnectionException or TransactionException.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.util.debug.ILogger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DatabaseConnection {

	public static final String PROPERTY_NAME_USER = "user";

	public static final String PROPERTY_NAME_PASSWORD = "password";

	protected DataSource mDataSource = null;

	protected Connection mConnection = null;

	/**
	 * Number of connect calls not yet matched by disconnect. For example, two connects followed by
	 * one disconnect leave the connection open, and the second disconnect closes it.
	 */
	protected int mConNestedLevel = 0;

	/**
	 * Depth of started transactions. It is reset to zero whenever a fresh connection is opened or
	 * the current one is released.
	 */
	protected int mTransNestedLevel = 0;

	protected ILogger mLog = null;


	public DatabaseConnection(DataSource dataSource, ILogger log) {

		mLog = log;

		mDataSource = dataSource;
	}


	public void connect() throws ConnectionException {

		try {

			if (mConNestedLevel == 0) {

				mTransNestedLevel = 0;

				reconnect();
			}
			else {

				// On a nested connect, a connection that has closed underneath, for example on the
				// server side, is replaced. The release also resets the transaction depth.
				if (mConnection.isClosed()) {

					releaseConnection();

					reconnect();
				}
			}

			// The count is raised only after a connection is in place, so a failed connect leaves
			// it unchanged.
			mConNestedLevel++;
		}
		catch (SQLException except) {

			if (mLog != null) {
				mLog.log(2, "M/TEXT SQL exception.", except);
			}

			throw new ConnectionException("Connecting to database failed.", except);
		}

		return;
	}


	/**
	 * Obtains a new connection and runs the setupConnection hook on it before any caller uses it.
	 */
	private void reconnect() throws SQLException {

		mConnection = mDataSource.getConnection();

		setupConnection(mConnection);

		return;
	}


	/**
	 * Runs for every connection obtained in reconnect, including the reopen paths in connect and
	 * isConnected.
	 */
	public void setupConnection(Connection connection) throws SQLException {

		// override this method in a sub class to set up the
		// connection, e.g. setting the default transaction isolation
	}


	public void disconnect() throws ConnectionException, TransactionException {

		if (mConNestedLevel == 0) {

			if (mLog != null) {
				// The exception is created only to put a stack trace into the log. An extra
				// disconnect is reported but never thrown.
				Exception exc = new Exception("Disconnect called more often than connect.");
				mLog.log(3, exc.getMessage(), exc);
			}

			return;
		}

		mConNestedLevel--;
		if (mConNestedLevel == 0) {

			releaseConnection();
		}

		return;
	}


	private void releaseConnection() throws ConnectionException {

		// Forgets any open transaction depth, since it belonged to the connection being closed.
		mTransNestedLevel = 0;

		try {

			mConnection.close();
			mConnection = null;
		}
		catch (SQLException except) {

			// The reference is dropped even when closing fails, so checkConnection then reports
			// that no connection is held.
			mConnection = null;

			if (mLog != null) {
				mLog.log(2, "M/TEXT SQL exception.", except);
			}

			throw new ConnectionException("Connection closing failed.", except);
		}

		return;
	}


	/**
	 * Has a side effect: a closed connection is reopened here, without changing the connect count,
	 * and the result reflects the reopened connection.
	 */
	public boolean isConnected() throws ConnectionException {

		try {

			// check if there is a valid connection

			if (mConnection == null) {
				return false;
			}

			if (mConnection.isClosed() == false) {
				return true;
			}

			releaseConnection();

			reconnect();

			return (!mConnection.isClosed());
		}
		catch (SQLException except) {

			if (mLog != null) {
				mLog.log(2, "M/TEXT SQL exception.", except);
			}

			throw new ConnectionException("Check if connection is opened failed.", except);
		}
	}


	protected void checkConnection() throws ConnectionException {

		// Tests only for a held reference. A connection that has closed still passes this check.
		if (mConnection == null) {

			throw new NotConnectedException("There isn't active database connection.");
		}

		return;
	}


	public boolean startTransaction(TransactionIsolationLevel isolationLevel) throws ConnectionException,
		TransactionException {

		checkConnection();

		mTransNestedLevel++;

		// A nested start changes nothing on the connection and returns false, so its isolation
		// level is ignored. For example, start(A) returns true, start(B) returns false, and A
		// stays in force.
		if (mTransNestedLevel > 1) {

			return false;
		}

		try {

			try {

				mConnection.setTransactionIsolation(isolationLevel.getLevelId());
			}
			catch (SQLException e) {

				// If setting the isolation level fails, pending work on the connection is rolled
				// back and the setting is retried once. A second failure reaches the outer catch.
				mConnection.setAutoCommit(false);
				mConnection.rollback();

				mConnection.setTransactionIsolation(isolationLevel.getLevelId());
			}

			mConnection.setAutoCommit(false);
		}
		catch (SQLException except) {

			if (mLog != null) {
				mLog.log(2, "M/TEXT SQL exception.", except);
			}

			// Undoes the increment so that the depth matches the transactions that actually
			// started.
			mTransNestedLevel--;

			throw new TransactionException("Transaction starting failed.", except);
		}

		return true;
	}


	public void commitTransaction() throws ConnectionException, TransactionException {

		checkConnection();

		// Only the outermost commit reaches the database. Inner commits just decrement the count,
		// which stays at zero when a failed start was closed.
		mTransNestedLevel = Math.max(mTransNestedLevel - 1, 0);

		if (mTransNestedLevel > 0) {

			return;
		}

		try {

			mConnection.commit();
			// Autocommit is restored only after the commit succeeds. If the commit throws, the
			// depth is already zero.
			mConnection.setAutoCommit(true);
		}
		catch (SQLException except) {

			if (mLog != null) {
				mLog.log(2, "M/TEXT SQL exception.", except);
			}

			throw new TransactionException("Transaction commit failed.", except);
		}

		return;
	}


	public void rollbackTransaction() throws ConnectionException, TransactionException {

		checkConnection();

		// An inner rollback only decrements the count. Nothing is undone until the outermost call,
		// so the final outcome depends on that call alone. The count stays at zero when a failed
		// start was closed.
		mTransNestedLevel = Math.max(mTransNestedLevel - 1, 0);

		if (mTransNestedLevel > 0) {

			return;
		}

		try {

			mConnection.rollback();
			// Turns autocommit back on so that statements outside a transaction commit immediately
			// again.
			mConnection.setAutoCommit(true);
		}
		catch (SQLException except) {

			if (mLog != null) {
				mLog.log(2, "M/TEXT SQL exception.", except);
			}

			throw new TransactionException("Transaction rollback failed.", except);
		}

		return;
	}


	/**
	 * Follows the same nesting rules as a direct commit or rollback, because it only delegates to
	 * one of them.
	 */
	public void closeTransaction(boolean commit) throws ConnectionException, TransactionException {

		if (commit) {

			commitTransaction();
		}
		else {

			rollbackTransaction();
		}

		return;
	}


	public boolean isTransactionRunning() throws TransactionException {

		try {

			if (mConnection == null) {

				return false;
			}

			if (mTransNestedLevel > 0) {

				return true;
			}

			// With a depth of zero, it still reports a running transaction when autocommit was
			// turned off directly on the raw JDBC connection.
			return (!mConnection.getAutoCommit());
		}
		catch (SQLException except) {

			if (mLog != null) {
				mLog.log(2, "M/TEXT SQL exception.", except);
			}

			throw new TransactionException("Check if transaction is running failed.", except);
		}
	}


	/**
	 * Returns null while not connected. Closing the returned connection directly bypasses the
	 * counters, and the next nested connect or isConnected reopens it.
	 */
	public Connection getJDBConnection() {

		return mConnection;
	}


	public DataSource getDataSource() {

		return mDataSource;
	}
}
