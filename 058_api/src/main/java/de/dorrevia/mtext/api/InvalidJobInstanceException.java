package de.dorrevia.mtext.api;

/**
 * Exception, die beim Zugriff auf einen Job auftritt, der bereits gelöscht wurde.
 * <p>
 * Diese Exception signalisiert, dass das Client-Programm nicht mehr korrekt mit dem zugriff auf Jobs umgeht. Ein Zugriff
 * auf ein gelöschtes Job deutet darauf hin, dass eine Methode auf einem bereits gelöschten Objekt aufgerufen wird. Tritt
 * diese Exception im freigegebenen Produkt auf, so ist sicherzustellen, dass das Objekt nicht mehr benutzt wird, sobald
 * der Job gelöscht wurde.
 */
public final class InvalidJobInstanceException extends JobRuntimeException {

	/**
	 * This class is final and is the job counterpart of FolderDeletedException. The job is passed
	 * to JobRuntimeException.
	 */
	public InvalidJobInstanceException(String message, Job job) {
		super(message, job);
	}
}
