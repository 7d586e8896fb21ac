/*
 * Holds a preview status message that can be set and read back.
 */
package de.dorrevia.mtext.editor.ui;

public interface IPreviewStatusBar {
	void setMessage(String message);
	String getMessage();
}
