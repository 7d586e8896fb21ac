package de.dorrevia.mtext.api.editor;

/**
 * Extends the functionality of the MTeXT document list (main application window).
 *
 */
public interface DocumentListExtensionListener {

	/**
	 * Called whenever a document is to be opened.
	 *
	 * @param context
	 *            the program context
	 * @param event
	 *            the open document event
	 * @throws OperationFailedException
	 */
	public void beforeOpenDocument(DocumentListContext context,
			OpenDocumentEvent event) throws OperationFailedException;

	/**
	 * Registers this listener with the given document list context.
	 * 
	 * @param context
	 *            the program context
	 */
	public void register(DocumentListContext context);

	/**
	 * Unregisters this listener from the given document list context.
	 * 
	 * @param context
	 *            the program context
	 */
	public void unregister(DocumentListContext context);

}
