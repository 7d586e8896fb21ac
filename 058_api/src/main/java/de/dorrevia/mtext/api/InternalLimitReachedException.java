package de.dorrevia.mtext.api;

/**
 * Eine interne Limitierung verschiedener Objekte (zum Beispiel Tabellen für Variablen, Bereiche und Ähnliches) wurde
 * erreicht.
 */
public class InternalLimitReachedException extends FormattingFailedException {
	/**
	 * This is the base of HyphenationTableFullException, so catching it covers all limit errors.
	 */
	public InternalLimitReachedException(String message, String printerName, FormattingErrorLocation[] stackTrace) {
		super(message, printerName, stackTrace);
	}
}
