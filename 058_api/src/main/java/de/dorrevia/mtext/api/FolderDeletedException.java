package de.dorrevia.mtext.api;

/**
 * Exception, die beim Zugriff auf ein gelöschtes Verzeichnis auftritt.
 * <p>
 * Diese Exception signalisiert, dass das Client-Programm nicht mehr korrekt mit dem zugriff auf Verzeichnisse
 * umgeht. Ein Zugriff auf ein gelöschtes Verzeichnis deutet darauf hin, dass eine Methode auf einem bereits gelöschten
 * Objekt aufgerufen wird. Tritt diese Exception im freigegebenen Produkt auf, so ist sicherzustellen, dass das Objekt
 * nicht mehr benutzt wird, sobald das Verzeichnis gelöscht wurde.
 */
public final class FolderDeletedException extends FolderRuntimeException {

	/**
	 * This class is final and is thrown when a deleted folder is used. A failed deletion is
	 * reported as FolderDeletionException instead.
	 */
	public FolderDeletedException(String message, Folder folder) {
		super(message, folder);
	}
}
