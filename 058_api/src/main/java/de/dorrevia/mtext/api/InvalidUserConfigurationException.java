package de.dorrevia.mtext.api;

/**
 * Die Konfiguration eines Anwenders ist nicht korrekt.
 */
public class InvalidUserConfigurationException extends MTextException {

	/**
	 * This is the base of InvalidHomeFolderException.
	 */
	public InvalidUserConfigurationException() {
	}

	public InvalidUserConfigurationException(String message) {
		super(message);
	}
}
