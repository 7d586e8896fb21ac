package de.dorrevia.mtext.api;

/**
 * Das für den angemeldeten Benutzer konfigurierte Home-Verzeichnis wurde nicht gefunden oder ist ungültig.
 */
public class InvalidHomeFolderException extends InvalidUserConfigurationException {

	/**
	 * This is an InvalidUserConfigurationException, so user-configuration handlers catch it too.
	 */
	public InvalidHomeFolderException() {
	}

	public InvalidHomeFolderException(String message) {
		super(message);
	}
}
