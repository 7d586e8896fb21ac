package de.dorrevia.logging;

/**
 * Thrown when the logging configuration cannot be read or applied. Unchecked, because it is
 * also thrown from log4j callbacks (e.g. {@code Configuration.setup()}) that declare nothing.
 */
public class LogConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LogConfigurationException(String message) {
		super(message);
	}

	public LogConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public LogConfigurationException(Throwable cause) {
		super(cause);
	}
}
