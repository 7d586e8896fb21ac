package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.resource.DocumentName;

/**
 * Exception thrown on attempt to unlock a document without the required rights.
 */
public class DocumentUnlockRightsException extends DocumentStorageException {
	private static final long serialVersionUID = -7801203654742144237L;
	private final AccessPermission mAccessPermission;
    
	/**
	 * Constructor
	 * @param message		error message
	 * @param docName		name of document causing the error
	 * @param accessPermission required access permissions
	 */
	public DocumentUnlockRightsException(String message, DocumentName docName, AccessPermission accessPermission) {
		// The localized text comes from the fixed key "DOCUMENT_UNLOCK_RIGHTS" and the document
		// name, separately from the plain message passed in.
		super(message, formatLocalizedMessage("DOCUMENT_UNLOCK_RIGHTS", docName), docName);
		mAccessPermission = accessPermission;
		// Overrides the log level inherited from DocumentStorageException for this exception.
		mLogLevel = 1;
	}
    
	/**
	 * Get required access permissions
	 * @return required access permissions
	 */
	public AccessPermission getAccessPermission() {
		return mAccessPermission;
	}
}
