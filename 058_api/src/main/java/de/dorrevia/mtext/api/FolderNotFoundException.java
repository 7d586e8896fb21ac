package de.dorrevia.mtext.api;

/**
 * Ein erwartetes Verzeichnis ist nicht gefunden worden.
 */
public final class FolderNotFoundException extends FolderException {

	/**
	 * This class is final and extends FolderException directly, not the creation or deletion
	 * types.
	 */
	public FolderNotFoundException(String message, Folder folder) {
		super(message, folder);
	}
}
