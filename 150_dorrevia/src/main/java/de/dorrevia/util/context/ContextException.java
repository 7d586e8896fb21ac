package de.dorrevia.util.context;

/**
 * The base exception of the context package: thrown when a context could not be created or read.
 */
public class ContextException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContextException() {
		super();
	}

	public ContextException(String message) {
		super(message);
	}

	public ContextException(String message, Throwable cause) {
		super(message, cause);
	}

	public ContextException(Throwable cause) {
		super(cause);
	}
}
