package de.dorrevia.mtext.api;

/**
 * Position in einem Modell-Dokument, bei dem beim Formatieren ein Fehler auftrat.
 */
public class FormattingErrorLocation {
	private final String mResourceName;

	private final String mSourceLine;

	private final int mLineNumber;

	/**
	 * resourceName and sourceLine may be null, and toString leaves out the matching parts.
	 */
	public FormattingErrorLocation(String resourceName, int lineNumber, String sourceLine) {
		mResourceName = resourceName;
		mLineNumber = lineNumber;
		mSourceLine = sourceLine;
	}

	@Override
	public String toString() {
		// Example: "Main", 12, "X" gives "   at Main(12): X". The line number appears only
		// together with the resource name, and with both values null the result is "   at ".
		StringBuffer result = new StringBuffer();
		result.append("   at ");

		if (mResourceName != null) {
			result.append(mResourceName);
			result.append("(");
			result.append(mLineNumber);
			result.append(")");
		}

		if (mSourceLine != null) {
			result.append(": ");
			result.append(mSourceLine);
		}

		return result.toString();
	}

	/**
	 * @return Liefert den Namen der Quellcode-Datei (normalerweise der Name des Modell-Dokuments) in der das Kommando
	 *         steht, bei dem der Fehler aufgetreten ist.
	 */
	public String getResourceName() {
		return mResourceName;
	}

	/**
	 * @return Liefert die Code-Zeile des Kommandos, bei dem der Fehler aufgetreten ist. Bei ressourcen-åbergreifenden
	 *         Fehlern wird der Ressourcen-Name (normalerweise wird hierfür der Name des zugrunde liegenden
	 *         Modell-Dokuments verwendet) geliefert, in dem der Fehler auftrat. Der Kontext ist daher nicht so einfach
	 *         zu erkennen. In diesen Fällen liefert diese Methode Null.
	 */
	public String getSourceLine() {
		return mSourceLine;
	}

	/**
	 * @return Liefert die Nummer der Zeile in der Quell-Datei, bei der der Fehler auftrat.
	 */
	public int getLineNumber() {
		return mLineNumber;
	}
}
