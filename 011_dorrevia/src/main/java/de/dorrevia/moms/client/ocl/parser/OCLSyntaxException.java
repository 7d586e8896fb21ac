package de.dorrevia.moms.client.ocl.parser;

/**
 * Exception class for syntax errors, occur in the OCL syntax checker and parser
 */
public class OCLSyntaxException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * see Standard Exception
	 */
	public OCLSyntaxException() {
		super();
	}

	/**
	 * see Standard Exception
	 * 
	 * @param message Error message
	 */
	public OCLSyntaxException(String message) {
		// The parsers pass the whole OCL line as the message, not a description of the error.
		super(message);
	}

	/**
	 * see Standard Exception
	 * 
	 * @param cause Chained exception
	 */
	public OCLSyntaxException(Throwable cause) {
		super(cause);
	}

	/**
	 * see Standard Exception
	 * 
	 * @param message Error message
	 * @param cause Chained exception
	 */
	public OCLSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}
}
