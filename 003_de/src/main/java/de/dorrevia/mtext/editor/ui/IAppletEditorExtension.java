package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;

/**
 * Applet variant of IEditorExtension. In the boolean methods, false stops or skips the matching
 * editor action.
 */
public interface IAppletEditorExtension extends IEditorExtension {
	/**
	 * Has no veto; unlike closeEditor it can only fail with OperationFailedException.
	 */
	void preCloseEditor(Editor editor) throws OperationFailedException;
	
	/**
	 * @param editor
	 * @return false if closing should be canceled
	 * @throws OperationFailedException 
	 */
	boolean closeEditor(Editor editor) throws OperationFailedException;
	
	/**
	 * @param editor
	 * @return false if printing should be skipped
	 */
	boolean printDocument(Editor editor) throws OperationFailedException;
	
	/**
	 * @param editor
	 * @return false if remote printing is not supported
	 * @throws OperationFailedException 
	 */
	boolean printDocumentRemote(Editor editor) throws OperationFailedException;
	
	/**
	 * @param editor
	 * @return false if no preview is possible
	 * @throws OperationFailedException 
	 */
	boolean showDocumentPreview(Editor editor) throws OperationFailedException;
	
	/**
	 * Installs actions specific to applets.
	 */
	void installActions(Editor editor);
}
