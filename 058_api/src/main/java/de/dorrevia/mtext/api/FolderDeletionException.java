package de.dorrevia.mtext.api;

/**
 * Ein Verzeichnis kann aus technischen Gründen nicht gelöscht werden.
 */
public class FolderDeletionException extends FolderException {
	
	/**
	 * This is the base for the not-empty, rights and already-deleted deletion errors.
	 */
	public FolderDeletionException(String message, Folder folder) {
		super(message, folder);
	}
}
