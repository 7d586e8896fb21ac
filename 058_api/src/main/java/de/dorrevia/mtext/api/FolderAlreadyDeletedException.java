package de.dorrevia.mtext.api;

/**
 * Ein Verzeichnis für eine Operation ist bereits gelöscht.
 */
public class FolderAlreadyDeletedException extends FolderDeletionException {

	/**
	 * This is a FolderDeletionException, unlike FolderDeletedException, which is a
	 * FolderRuntimeException.
	 */
	public FolderAlreadyDeletedException(String message, Folder folder) {
		super(message, folder);
	}
}
