package de.dorrevia.mtext.editor.model;

/**
 * Observers of a document's modified flag. Each call passes the new flag value.
 */
public interface DocumentModifiedListener {

	/**
	 * Invoked when the modified state of the document changed.
	 *
	 * @param document The document providing this notification.
	 * @param modified Whether the document is now modified or not.
	 */
	public void documentModified(Document document, boolean modified);
	
}
