package de.dorrevia.mtext.api;

/**
 * Fehlende Rechte zum Löschen eines Verzeichnisses.
 */
public class FolderDeletionRightsException extends FolderDeletionException {

	/**
	 * This is a FolderDeletionException, so a deletion handler also catches missing rights.
	 */
	public FolderDeletionRightsException(String message, Folder folder) {
		super(message, folder);
	}
}
