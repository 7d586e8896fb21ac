package de.dorrevia.mtext.api;

/**
 * Ein neues Verzeichnis kann aus technischen Gründen nicht angelegt werden.
 */
public class FolderCreationException extends FolderException {
    /**
     * Keep this value fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 7123690190087614230L;

    /**
     * The folder is passed up to FolderException, which shows it in toString.
     */
    public FolderCreationException(String message, Folder folder) {
        super(message, folder);
    }

    public FolderCreationException(String message, Folder folder, Throwable cause) {
        super(message, folder, cause);
    }
}
