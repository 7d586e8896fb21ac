package de.dorrevia.mtext.api;

/**
 * Fehler beim Formatieren mit mTEXT.
 * <p>
 * Beim Formatieren kommt es zu diesem Fehler entweder, wenn in einem Modell-Dokument ein unbekanntes Kommando verwendet
 * wird, oder wenn ein Kommando nicht korrekt verwendet wurde.
 */
public class InvalidCommandException extends FormattingFailedException {
	/**
	 * Covers both unknown commands and commands that are used incorrectly.
	 */
	public InvalidCommandException(String message, String printerName, FormattingErrorLocation[] stackTrace) {
		super(message, printerName, stackTrace);
	}
}
