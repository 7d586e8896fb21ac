package de.dorrevia.base.configuration;

/**
 * Thrown when a configuration value cannot be parsed as the type of its entry or breaks the entry's value constraint.
 */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseException(Throwable cause) {
		super(cause);
	}
}
