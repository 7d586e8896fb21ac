package de.dorrevia.mtext.api.editor;

/**
 * Optional extension to the editor called by the MTeXT editor component when a
 * document is about to be explained or after that.
 *
 */
public interface EditorExplainListener {

	/**
	 * Called immediately before a document is explained.
	 *
	 * @param context
	 *            the program context
	 */
	public void beforeExplain(EditorContext context);

	/**
	 * Called after a document explain has finished.
	 *
	 * @param context
	 *            the program context
	 */
	public void afterExplain(EditorContext context);

}
