package de.dorrevia.mtext.api.editor;

/**
 * Optional extension service loaded via Java's service mechanism. Creates
 * listeners for the document list.
 *
 */
public interface DocumentListExtensionServiceProvider {

	/**
	 * Creates a new instance of the document list extension service
	 * implementation.
	 *
	 * @return The <code>DocumentListExtensionListener</code> implementation
	 *         (never <code>null</code>).
	 */
	public DocumentListExtensionListener newDocumentListExtensionListener();

}
