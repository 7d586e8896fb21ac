package de.dorrevia.mtext.api.editor;

/**
 * Optional extension service loaded via Java's service mechanism. Creates
 * listeners for the editor.
 *
 */
public interface EditorExtensionServiceProvider {

	/**
	 * Creates a new instance of the editor extension service implementation.
	 *
	 * @return The <code>EditorExtensionListener</code> implementation (never <code>null</code>).
	 */
	public EditorExtensionListener newEditorExtensionListener();

}
