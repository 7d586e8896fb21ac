package de.dorrevia.mtext.api;

/**
 * Der Aufruf einer mTEXT-Funktion ist fehlgeschlagen.
 */
public abstract class FormattingFailedException extends MTextException {
	private final String printerName;

	private final FormattingErrorLocation[] mStackTrace;

	public FormattingFailedException(String message, String printerName, FormattingErrorLocation[] stackTrace) {
		super(message);

		this.printerName = printerName;
		// A null stackTrace is replaced by an empty array, so the getters never see null.
		mStackTrace = (stackTrace == null) ? new FormattingErrorLocation[0] : stackTrace;
	}

	/**
	 * @return Liefert den Namen des Druckers, der die Exception ausgelÖst hat.
	 */
	public String getPrinterName() {
		return printerName;
	}

	public FormattingErrorLocation getErrorLocation() {
		// With an empty trace, each call returns a new placeholder with empty names and line -1.
		return (mStackTrace.length == 0) ? new FormattingErrorLocation("", -1, "") : mStackTrace[0];
	}

	/**
	 * Liefert die Code-Zeile, in der der Fehler aufgetreten ist.
	 */
	public String getLine() {
		return getErrorLocation().getSourceLine();
	}

	/**
	 * Liefert den Namen der Modell-Datei in der der Fehler aufgetreten ist.
	 */
	public String getModelName() {
		return getErrorLocation().getResourceName();
	}

	/**
	 * Liefert die Code-Zeile des Kommandos, das den Fehler ausgelÖst hat.
	 */
	public String getCommand() {
		// Returns the same value as getLine.
		return getLine();
	}

	/**
	 * @return Liefert die hierarchischen Informationen über den Formatierungsfehler als Array. Das erste Element ist
	 *         der ursprünglich ausgeläste Fehler. Die folgenden Elemente bezeichnenden die Orte, die letztendlich zum
	 *         Fehler führten.
	 */
	public FormattingErrorLocation[] getErrorStackTrace() {
		// Returns a copy, so callers cannot change the stored array. The elements have only final
		// fields.
		return mStackTrace.clone();
	}
}
