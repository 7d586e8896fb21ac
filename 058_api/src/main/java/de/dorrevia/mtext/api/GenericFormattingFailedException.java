package de.dorrevia.mtext.api;

/**
 * Ein nicht weiter klassifizierbarer Fehler ist bei der Formatierung mit mTEXT aufgetreten.
 */
public class GenericFormattingFailedException extends FormattingFailedException {
	/**
	 * Use this when no more specific FormattingFailedException subtype applies.
	 */
	public GenericFormattingFailedException(String message, String printerName, FormattingErrorLocation[] stackTrace) {
		super(message, printerName, stackTrace);
	}
}
