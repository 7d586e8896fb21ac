package de.dorrevia.mtext.api;

/**
 * Beim Formatieren wurde ein Kommando auf Dokument-Ebene verwendet, wenn bereits Seiten erzeugt wurden.
 */
public class InvalidDocumentLevelCommandException extends FormattingFailedException {
	/**
	 * This is a FormattingFailedException subtype raised during formatting.
	 */
	public InvalidDocumentLevelCommandException(String message, String printerName, FormattingErrorLocation[] stackTrace) {
		super(message, printerName, stackTrace);
	}
}
