/*
 * Notified with the editor and document when a document opens or closes. Only the closing callback
 * may throw OperationFailedException.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.Document;

public interface IEditorListener {
	void documentOpened(Editor editor, Document document);
	
	void documentClosed(Editor editor, Document document) throws OperationFailedException;
}
