package de.dorrevia.mtext.api.editor;

/**
 * Extends the functionality of the MTeXT editor.
 *
 */
public interface EditorExtensionListener {

	/**
	 * Invoked by the editor framework after the document has been opened.
	 * 
	 * @param context
	 *            the program context
	 */
	public void afterDocumentOpened(EditorContext context);

	/**
	 * Called by the editor framework immediately before the document is closed.
	 * If an <code>OperationFailedException</code> is thrown, closing will be
	 * aborted.
	 *
	 * @param context
	 *            the program context
	 * @throws OperationFailedException
	 */
	public void beforeDocumentClosed(EditorContext context) throws OperationFailedException;

	/**
	 * Called whenever an editor document is saved.
	 * 
	 * @param context
	 *            the program context
	 * @throws OperationFailedException
	 */
	public void beforeDocumentSaved(EditorContext context) throws OperationFailedException;

	/**
	 * Registers this listener with the given editor context.
	 * 
	 * @param context
	 *            the program context
	 */
	public void register(EditorContext context);

	/**
	 * Unregisters this listener from the given editor context.
	 * 
	 * @param context
	 *            the program context
	 */
	public void unregister(EditorContext context);

}
