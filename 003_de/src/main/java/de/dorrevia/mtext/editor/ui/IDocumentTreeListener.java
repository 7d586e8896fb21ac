package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;

/**
 * Unlike the document list listener, drops here carry a target folder and an insert position for
 * reordering.
 */
public interface IDocumentTreeListener {
	/**
	 * Receives the folder that changed in the tree.
	 */
	public void folderChanged(IDocumentFolder doc);

	public void focusGained();

	public void focusLost();
	
	/**
	 * Documents have been dropped into the given folder.
	 * 
	 * @param documents the dropped documents
	 * @param folder the folder the documents should be moved to
	 * @param position desired position in case documents should be reordered
	 * @throws OperationFailedException 
	 */
	public void documentsDropped(IDocumentInformation[] documents, SwingDocumentListTreePanel.FilteredDocumentFolder folder, int position) throws OperationFailedException;
	
	/**
	 * Something within the document tree changed that needs a refresh.
	 */
	public void refreshNeeded();
}
