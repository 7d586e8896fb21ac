package de.dorrevia.mtext.api;

/**
 * Ein Verzeichnis, das angelegt werden sollte, ist bereits vorhanden.
 */
public class FolderAlreadyExistsException extends FolderCreationException {

	/**
	 * This is a FolderCreationException, so handlers for creation failures catch it too.
	 */
	public FolderAlreadyExistsException(String message, Folder folder) {
		super(message, folder);
	}
}
