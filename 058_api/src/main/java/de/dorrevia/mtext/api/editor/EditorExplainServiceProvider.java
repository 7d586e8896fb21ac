package de.dorrevia.mtext.api.editor;

/**
 * Optional extension service loaded via Java's service mechanism. Called when a
 * document is about to be explained or after that.
 *
 */
public interface EditorExplainServiceProvider {

	/**
	 * Creates a new instance of the editor explain service implementation.
	 *
	 * @return The <code>EditorExplainListener</code> implementation (never <code>null</code>).
	 */
	public EditorExplainListener newEditorExplainListener();

}
