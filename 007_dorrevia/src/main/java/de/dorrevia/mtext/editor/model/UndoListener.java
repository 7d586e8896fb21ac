package de.dorrevia.mtext.editor.model;

/**
 * Listener interface to get informed about undo and redo operations of the document.
 */
public interface UndoListener
{
	/**
	 * Receives the operation whose undo was just performed.
	 */
	void undoneOperation(UndoRedoOperation operation);
	
	/**
	 * Receives the redone operation.
	 */
	void redoneOperation(UndoRedoOperation operation);
}
