package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.IDocumentInformation;

/**
 * Document arguments are arrays, so one call can cover a multiple selection.
 */
public interface IDocumentListPanelListener {
	public void singleClick(IDocumentInformation[] documents);
	public void doubleClick(IDocumentInformation[] documents);

	/**
	 * Gets notified when the selection changes. A value change
	 * event is fired when any row or column selection changes in the
	 * document list.
	 * 
	 * @param docs the newly selected documents
	 */
	public void selectionChanged(IDocumentInformation[] docs);

	/**
	 * Gets notified when the model behind the data changes in the
	 * document list.
	 */
	public void tableDataChanged();

	/**
	 * Paired with focusLost to track whether the document list has focus.
	 */
	public void focusGained();

	public void focusLost();
	
	/**
	 * Notification about multiple documents dropped into the document list.
	 * @param documents the list of documents that has been dropped
	 * @throws OperationFailedException 
	 */
	public void documentsDropped(IDocumentInformation[] documents) throws OperationFailedException;
}
