package de.dorrevia.mtext.api;

/**
 * Tabelle für Trennvorschläge voll.
 * <p>
 * Bei der Formatierung mit mTEXT stellt das mTEXT-DLL eine Tabelle für Trennvorschäge zur Verfügung, die bei bestimmten
 * Modell-Dokumenten nicht groß genug gewählt ist. Der Text kann dann nicht umbrochen werden und alles endet in einer
 * Zeile.
 */
public class HyphenationTableFullException extends InternalLimitReachedException {
	/**
	 * This is an InternalLimitReachedException, so a handler for internal limits also catches a
	 * full hyphenation table.
	 */
	public HyphenationTableFullException(String message, String printerName, FormattingErrorLocation[] stackTrace) {
		super(message, printerName, stackTrace);
	}
}
