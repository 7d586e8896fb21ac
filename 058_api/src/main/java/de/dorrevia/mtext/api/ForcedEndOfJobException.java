package de.dorrevia.mtext.api;

/**
 * Fehler beim Formatieren mit mTEXT.
 * <p>
 * Im MTextService ist festgelegt worden, dass die Formatierung bei jedem Modell-Dokument mit der ersten Exception
 * abgebrochen werden soll.
 */
public class ForcedEndOfJobException extends FormattingFailedException {

	/**
	 * This is a FormattingFailedException subtype and carries the same printer name and stack
	 * trace.
	 */
	public ForcedEndOfJobException(String message, String printerName, FormattingErrorLocation[] stackTrace) {
		super(message, printerName, stackTrace);
	}
}
