package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;

/**
 * Editor hooks for extensions. Both methods can fail with OperationFailedException;
 * IAppletEditorExtension adds the applet operations.
 */
public interface IEditorExtension {
	/**
	 * Asks the extensions to save the document.
	 * @throws OperationFailedException 
	 */
	boolean saveDocument(Editor editor) throws OperationFailedException;
	
	/**
	 * Tells the extension to enable or disable deleting
	 * GUI components, like menus and toolbar buttons, if the
	 * server side GUI was deleted.
	 * @param delete true to enable deleting of GUI components,
	 *               false to disable deleting of GUI components
	 * @throws OperationFailedException 
	 */
	void setDeleteInGUI(Editor editor, boolean delete) throws OperationFailedException;
}
