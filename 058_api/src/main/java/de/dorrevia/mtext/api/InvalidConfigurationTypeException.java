/*
 * Checked error for an invalid configuration type; its constructors pass the message and
 * configuration on to ConfigurationException.
 */
package de.dorrevia.mtext.api;

/**
 * Der Typ einer Konfiguration ist ungĂĽltig.
 * 
 */
public class InvalidConfigurationTypeException extends ConfigurationException {
	/**
	 * Relies on the superclass no-argument constructor.
	 */
	public InvalidConfigurationTypeException() {
	}

	public InvalidConfigurationTypeException(String message) {
		super(message);
	}

	public InvalidConfigurationTypeException(String message, Configuration configuration) {
		super(message, configuration);
	}
}
