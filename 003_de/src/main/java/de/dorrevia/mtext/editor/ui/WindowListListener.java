package de.dorrevia.mtext.editor.ui;

/**
 * Interface handling the listener informing about notifications on the window
 * list
 */
public interface WindowListListener {
	/**
	 * Is called if a window is removed
	 * 
	 * @param windowList MTEXT window list
	 * @param win MTEXT window
	 */
	void windowRemoved(WindowList windowList, IEditorWindow win);

	/**
	 * Is called if a window is added
	 * 
	 * @param windowList MTEXT window list
	 * @param win <code>EditorWindow</code>
	 */
	void windowAdded(WindowList windowList, IEditorWindow win);

	/**
	 * Is called if a window is updated
	 * 
	 * @param windowList MTEXT window list
	 * @param win <code>EditorWindow</code>
	 */
	void windowUpdated(WindowList windowList, IEditorWindow win);

	/**
	 * Is called if new window has gotten the focus
	 * 
	 * @param windowList MTEXT window list
	 * @param win <code>EditorWindow</code>
	 */
	void windowFocused(WindowList windowList, IEditorWindow win);
}
