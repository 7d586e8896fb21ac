package de.dorrevia.mtext.api.editor;

import de.dorrevia.mtext.api.client.MTextClient;

/**
 * Interface of the MTeXT Editor framework contexts of UI windows.
 */
public interface UIWindowContext {

	/**
	 * Returns the current program settings and sessions.
	 * 
	 * @return the mtext client, never <code>null</code>.
	 */
	public MTextClient getMTextClient();
	
	/**
	 * Focuses the window.
	 */
	public void focusWindow();

	/**
	 * Closes the window.
	 * 
	 * @param doSave <code>true</code> -> if the document is modified, save it, <code>false</code> -> don't save it
	 * @throws OperationFailedException in case of an error
	 */
	public boolean closeWindow(boolean doSave) throws OperationFailedException;

}
