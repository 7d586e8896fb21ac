package de.dorrevia.mtext.api;

/**
 * Ein interner Fehler ist bei der Formatierung mit mTEXT aufgetreten.
 * 
 */
public class InternalErrorException extends FormattingFailedException {
	/**
	 * This is a FormattingFailedException subtype for internal formatting errors.
	 */
	public InternalErrorException(String message, String printerName, FormattingErrorLocation[] stackTrace) {
		super(message, printerName, stackTrace);
	}
}
