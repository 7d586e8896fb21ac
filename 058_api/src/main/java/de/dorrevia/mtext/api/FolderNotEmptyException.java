package de.dorrevia.mtext.api;

/**
 * Ein Verzeichnis kann nicht gelöscht werden, weil es nicht leer ist.
 */
public class FolderNotEmptyException extends FolderDeletionException {

	/**
	 * This is a FolderDeletionException subtype.
	 */
	public FolderNotEmptyException(String message, Folder folder) {
		super(message, folder);
	}
}
