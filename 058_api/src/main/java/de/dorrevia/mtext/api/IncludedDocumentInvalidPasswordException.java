package de.dorrevia.mtext.api;

/**
 * Beim Formatieren wurde ein Dokument, das mit <code>INCLUDE</code> in ein Modell-Dokument eingebunden werden sollte,
 * wegen eines ungültigen Kennworts nicht entschlüsselt werden.
 */
public class IncludedDocumentInvalidPasswordException extends FormattingFailedException {
	/**
	 * This is a formatting error, unlike InvalidDocumentPasswordException, which is a
	 * DocumentException.
	 */
	public IncludedDocumentInvalidPasswordException(String message, String printerName,
			FormattingErrorLocation[] stackTrace) {
		super(message, printerName, stackTrace);
	}
}
