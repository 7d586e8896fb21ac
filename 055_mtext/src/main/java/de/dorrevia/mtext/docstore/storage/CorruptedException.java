/*
 * Subclass of SeriousStorageException that adds no fields. Each constructor passes the message,
 * the cause, both or neither to its superclass, so catching CorruptedException also catches its
 * content and document subclasses.
 */
package de.dorrevia.mtext.docstore.storage;

public class CorruptedException extends SeriousStorageException {

	public CorruptedException(String msg) {
		super(msg);
	}
	

	public CorruptedException(String msg, Exception cause) {
		super(msg, cause);
	}
	
	public CorruptedException() {
		super();
	}
	

	public CorruptedException(Exception cause) {

		super(cause);
	}

}
