/*
 * Subclass of CorruptedException that adds no state. Each of its four constructors passes the
 * message, the cause, both or neither unchanged to the matching superclass constructor.
 */
package de.dorrevia.mtext.docstore.storage;

public class ContentCorruptedException extends CorruptedException {

	public ContentCorruptedException(String msg) {
		super(msg);
	}


	public ContentCorruptedException(String msg, Exception cause) {
		super(msg, cause);
	}

	public ContentCorruptedException() {
		super();
	}


	public ContentCorruptedException(Exception cause) {

		super(cause);
	}

}
