package de.dorrevia.mtext.docstore.storage;

/** This exception is thrown if a connection failure occurs.
 */
public class ConnectionException extends SeriousStorageException {


	/** Constructor 
	 */
	public ConnectionException(String message) {
		// Covers failures to connect. A connection lost after it was established uses the
		// ConnectionLostException subclass.
		super(message);
	}
	
	/** Constructor 
	 */
	public ConnectionException(String message, Exception reason) {
		super(message, reason);
	}

	/** Constructor 
	 */
	public ConnectionException() {
		super();
	}
	
	/** Constructor 
	 */
	public ConnectionException(Exception reason) {
		super(reason);		
	}

} // class ConnectionException
