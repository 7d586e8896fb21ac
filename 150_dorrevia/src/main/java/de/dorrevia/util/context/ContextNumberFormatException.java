package de.dorrevia.util.context;

/**
 * An exception which is thrown if an element could not be interpreted as a numeric value.
 */
public final class ContextNumberFormatException extends ContextFormatException {
	
	/**
	 * The serialize id.
	 */
	private static final long serialVersionUID = 1312274968211202646L;

	/**
	 * Creates an exception with the given message and the given cause of the exception.
	 * @param message the message df the exception
	 * @param cause the cause of the exception
	 */
	public ContextNumberFormatException(String message, Throwable cause) {
		// Because this class extends ContextFormatException, handlers catching that type also
		// receive number format failures.
		super(message, cause);
	}

	/**
	 * Creates an exception with the given message. This exception has no underlying cause.
	 * @param message the message df the exception
	 */
	public ContextNumberFormatException(String message) {
		super(message);
	}

	/**
	 * Creates an exception with no message. This exception has no underlying cause.
	 */
	public ContextNumberFormatException() {
		super();
	}

	/**
	 * Creates an exception with no message. This exception is caused by an existing exception.
	 * @param cause the cause of the exception
	 */
	public ContextNumberFormatException(Exception cause) {
		// The cause is typed Exception, so an Error cannot be passed here; use the message and
		// cause constructor instead.
		super(cause);
	}
}
