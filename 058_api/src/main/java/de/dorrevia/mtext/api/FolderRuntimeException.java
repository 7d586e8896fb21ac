package de.dorrevia.mtext.api;

/**
 * Exception, die beim Zugriff auf ein Verzeichnis auftritt.
 */
public class FolderRuntimeException extends MTextRuntimeException {
	/**
	 * Typed as AbstractFolder, so any folder kind can be attached.
	 */
	private final AbstractFolder folder;

	public FolderRuntimeException(String message, AbstractFolder folder) {
		super(message);
		this.folder = folder;
	}

	public AbstractFolder getFolder() {
		return folder;
	}
}
