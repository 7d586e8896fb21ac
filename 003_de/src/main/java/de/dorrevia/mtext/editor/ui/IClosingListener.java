/*
 * Declares one callback, windowClosed, which receives the closed IEditorWindow.
 */
package de.dorrevia.mtext.editor.ui;

public interface IClosingListener {
	public void windowClosed(IEditorWindow window);
}
