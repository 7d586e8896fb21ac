/*
 * Checked error for folder operations that keeps the affected folder, which may be null, and adds
 * it to its text form.
 */
package de.dorrevia.mtext.api;

/**
 * Allgemeiner Fehler bei der Verarbeitung von Verzeichnissen.
 */
public class FolderException extends MTextException {
	private final AbstractFolder folder;

	public FolderException(String message, AbstractFolder folder) {
		super(message);
		this.folder = folder;
	}

	public FolderException(String message, AbstractFolder folder, Throwable cause) {
		super(message, cause);
		this.folder = folder;
	}

	public AbstractFolder getFolder() {
		return folder;
	}

	@Override
	public String toString() {
		// With a folder set, the result is the normal text plus " in folder " and the folder's
		// string.
		if (getFolder() != null) {
			return super.toString() + " in folder " + getFolder();
		} else {
			return super.toString();
		}
	}
}
