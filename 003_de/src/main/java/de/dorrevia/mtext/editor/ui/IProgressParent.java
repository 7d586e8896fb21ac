package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.IWindow;

/**
 * Hosts a progress display. beginUpdate and endUpdate bracket an update, and isUpdating reports
 * whether one is open.
 */
public interface IProgressParent {
	/**
	 * Get the cursor shape of this window.
	 * @return The current cursor shape.
	 */
	CursorShape getCursor();

	/**
	 * Set the cursor shape of this window.
	 * @param shape The desired cursor shape.
	 */
	void setCursor(CursorShape shape);
	
	IWindow getWindow();
	
	void beginUpdate();
	
	void endUpdate();
	
	boolean isUpdating();
}
