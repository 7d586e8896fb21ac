package de.dorrevia.util.context;

/**
 * An exception which is thrown if a context value could not be interpreted as a boolean value.
 */
public final class ContextBooleanFormatException extends ContextFormatException {
	
	/**
	 * The serialize id.
	 */
	private static final long serialVersionUID = 5521745986581385985L;

	/**
	 * Creates an exception with the given message and the given cause of the exception.
	 * @param message the message df the exception
	 * @param cause the cause of the exception
	 */
	public ContextBooleanFormatException(String message, Throwable cause) {
		// Because this class extends ContextFormatException, handlers catching that type also
		// receive boolean format failures.
		super(message, cause);
	}

	/**
	 * Creates an exception with the given message. This exception has no underlying cause.
	 * @param message the message df the exception
	 */
	public ContextBooleanFormatException(String message) {
		super(message);
	}

	/**
	 * Creates an exception with no message. This exception has no underlying cause.
	 */
	public ContextBooleanFormatException() {
		super();
	}

	/**
	 * Creates an exception with no message. This exception is caused by an existing exception.
	 * @param cause the cause of the exception
	 */
	public ContextBooleanFormatException(Exception cause) {
		// The cause is typed Exception rather than Throwable, so an Error can only be attached
		// through the message and cause constructor.
		super(cause);
	}
}
