package de.dorrevia.mtext.api;

/**
 * Beim Formatieren wurde versucht eine Bibliothek auf dem Server zu zuöffnen, die nicht gefunden wurde.
 */
public class InternalLibraryNotFoundException extends FormattingFailedException {

	private String missingLibraryName;

	/**
	 * The libraryName parameter is stored as missingLibraryName.
	 */
	public InternalLibraryNotFoundException(String message, String printerName,
			FormattingErrorLocation[] stackTrace, String libraryName) {
		super(message, printerName, stackTrace);
		this.missingLibraryName = libraryName;
	}

	/**
	 * @return the missingLibraryName
	 */
	public String getMissingLibraryName() {
		return missingLibraryName;
	}
}
