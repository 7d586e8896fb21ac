package de.dorrevia.mtext.api;

/**
 * Der MTextService ist nicht mehr erreichbar.
 */
public class InvalidMTextInstanceException extends MTextException {

	/**
	 * This is a checked MTextException subtype that carries only a message.
	 */
	public InvalidMTextInstanceException(String message) {
		super(message);
	}
}
