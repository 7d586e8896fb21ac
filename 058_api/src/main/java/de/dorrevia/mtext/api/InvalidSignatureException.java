package de.dorrevia.mtext.api;

/**
 * Fehler beim Verifizieren der digitalen Signatur.
 * 
 */
public class InvalidSignatureException extends MTextException {

	/**
	 * Carries no signature details, only an optional message.
	 */
	public InvalidSignatureException() {
	}

	public InvalidSignatureException(String message) {
		super(message);
	}
}
