/*
 * Subclass of CorruptedException that adds no state. Each constructor forwards the message and/or
 * cause to the superclass, so a handler for CorruptedException receives it alongside
 * ContentCorruptedException.
 */
package de.dorrevia.mtext.docstore.storage;

public class DocumentCorruptedException extends CorruptedException {

	public DocumentCorruptedException(String msg) {
		super(msg);
	}

	public DocumentCorruptedException(String msg, Exception cause) {
		super(msg, cause);
	}
	
	public DocumentCorruptedException() {
		super();
	}
	
	public DocumentCorruptedException(Exception cause) {

		super(cause);
	}
}
