package de.dorrevia.mtext.api;

/**
 * Beim Formatieren wurde ein Dokument, das mit <code>INCLUDE</code> in ein Modell-Dokument eingebunden werden sollte,
 * nicht gefunden.
 */
public class IncludedDocumentNotFoundException extends FormattingFailedException {
	/**
	 * The name of the missing INCLUDE document as passed to the constructor. It is not checked for
	 * null.
	 */
	private String missingDocumentName;

	public IncludedDocumentNotFoundException(String message, String printerName, FormattingErrorLocation[] stackTrace,
			String missingDocumentName) {
		super(message, printerName, stackTrace);
		this.missingDocumentName = missingDocumentName;
	}

	/**
	 * @return the missingDocumentName
	 */
	public String getMissingDocumentName() {
		return missingDocumentName;
	}
}
