package de.dorrevia.util.context;

/**
 * An exception which is thrown if a value could not be interpreted as a boolean or numeric value.
 */
public class ContextFormatException extends ContextException {
	
	/**
	 * The serialize id.
	 */
	private static final long serialVersionUID = -636633060565159576L;

	/**
	 * Creates an exception with the given message and the given cause of the exception.
	 * @param message the message df the exception
	 * @param cause the cause of the exception
	 */
	public ContextFormatException(String message, Throwable cause) {
		// Both the boolean and the number format exceptions extend this class, so catching it
		// covers either kind of failed conversion.
		super(message, cause);
	}

	/**
	 * Creates an exception with the given message. This exception has no underlying cause.
	 * @param message the message df the exception
	 */
	public ContextFormatException(String message) {
		super(message);
	}

	/**
	 * Creates an exception with no message. This exception has no underlying cause.
	 */
	public ContextFormatException() {
		super();
	}

	/**
	 * Creates an exception with no message. This exception is caused by an existing exception.
	 * @param cause the cause of the exception
	 */
	public ContextFormatException(Exception cause) {
		// The cause is typed Exception, so an Error cannot be passed here; use the message and
		// cause constructor instead.
		super(cause);
	}
}
