package de.dorrevia.mtext.api.editor;

/**
 * Represents a request to open a document.
 *
 */
public interface OpenDocumentEvent {

	/**
	 * Gets the fully qualified name of the document to be opened.
	 *
	 * @return The fully qualified document name.
	 */
	public String getQualifiedDocumentName();

	/**
	 * Returns the folder name.
	 *
	 * @return The folder name.
	 */
	public String getFolderName();

	/**
	 * Returns the document name.
	 *
	 * @return The document name.
	 */
	public String getDocumentName();

	/**
	 * Returns whether the document is to be opened as read-only or not.
	 *
	 * @return Whether document should be open as read-only.
	 */
	public boolean isReadOnly();

	/**
	 * Marks a document as "opened as read-only" or "read-write".
	 *
	 * @param readOnly <code>true</code> means the document will be read-only,
	 *            <code>false</code> that is writable.
	 */
	public void setReadOnly(boolean readOnly);
	
}
