/*
 * Checked exception through which ConnectionPool reports checkout, checkin and close failures,
 * wrapping the cause.
 */
package de.dorrevia.mtext.pool;

public class ConnectionPoolException extends Exception {

	public ConnectionPoolException(String reason) {
		super(reason);	
	}

	public ConnectionPoolException(Exception exception) {
		super(exception);	
	}

	public ConnectionPoolException(String reason, Exception exception) {
		super(reason, exception);	
	}
}
