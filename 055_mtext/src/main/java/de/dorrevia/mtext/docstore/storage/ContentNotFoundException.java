/*
 * Subclass of NotFoundException that adds no fields. Every constructor forwards its message and/or
 * cause unchanged to the matching NotFoundException constructor.
 */
package de.dorrevia.mtext.docstore.storage;

public class ContentNotFoundException extends NotFoundException {

	public ContentNotFoundException(String msg) {
		super(msg);
	}
	

	public ContentNotFoundException(String msg, Exception cause) {
		super(msg, cause);
	}
	
	public ContentNotFoundException() {
		super();
	}
	

	public ContentNotFoundException(Exception cause) {

		super(cause);
	}

}
