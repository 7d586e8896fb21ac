package de.dorrevia.mtext.api;

/** Signals that a configuration is invalid.
 *
 */
public class ConfigurationException extends MTextRuntimeException {
	/**
	 * Null unless the instance was built with the (String, Configuration) constructor. Callers of
	 * getConfiguration must handle null.
	 */
	private final Configuration configuration;

	/**
	 * Constructs an instance with no detail message.
	 */
	public ConfigurationException() {
		this.configuration = null;
	}

	/**
	 * Constructs an instance with the specified detail message.
	 * @param message the detail message.
	 */
	public ConfigurationException(String message) {
		// The cast selects the Configuration overload. A bare null would be ambiguous with the
		// (String, Throwable) constructor.
		this(message, (Configuration)null);
	}

	/**
	 * Constructs an instance with the specified detail message and inner exception.
	 * @param message the detail message.
	 * @param cause the inner exception.
	 */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
		this.configuration = null;
	}

	/**
	 * Constructs an instance with the specified detail message.
	 * @param message the detail message.
	 * @param configuration the marked configuration causes the exception.
	 */
	public ConfigurationException(String message, Configuration configuration) {
		super(message);
		this.configuration= configuration;
	}

	public Configuration getConfiguration() {
		return this.configuration;
	}
}
