/*
 * Exception for PTOCA errors, a final subclass of AFPException whose four constructors only
 * forward the message and cause to the superclass.
 */
package de.dorrevia.mtext.afpbox.ptoca;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;

public final class PTOCAException extends AFPException {
	public PTOCAException() {
		super();
	}

	public PTOCAException(String message) {
		super(message);
	}

	public PTOCAException(Throwable cause) {
		super(cause);
	}

	public PTOCAException(String message, Throwable cause) {
		super(message, cause);
	}
}
