/*
 * Subclass of TransactionException that adds no fields. Each of its four constructors forwards the
 * message and/or cause unchanged, so handlers for TransactionException also receive it.
 */
package de.dorrevia.mtext.docstore.storage;

public class DeadlockDetectedException extends TransactionException {

	public DeadlockDetectedException(String msg) {
		super(msg);
	}
	

	public DeadlockDetectedException(String msg, Exception cause) {
		super(msg, cause);
	}
	
	public DeadlockDetectedException() {
		super();
	}
	

	public DeadlockDetectedException(Exception cause) {

		super(cause);
	}

}
