package de.dorrevia.mtext.docstore.storage;

/** This exception is thrown if the connection could be established but was lost
 *  after that.
 */
public class ConnectionLostException extends ConnectionException {


	/** Constructor 
	 */
	public ConnectionLostException(String message) {
		// Handlers for ConnectionException also catch this, so put a handler for this type first
		// where behaviour must differ.
		super(message);
	}
	
	/** Constructor 
	 */
	public ConnectionLostException(String message, Exception reason) {
		super(message, reason);
	}
	
	/** Constructor 
	 */
	public ConnectionLostException() {
		super(); 
	}
	
	/** Constructor 
	 */
	public ConnectionLostException(Exception reason) {
		super(reason);		
	}

}
