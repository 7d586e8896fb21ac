/*
 * Callbacks fired on document changes: renaming, insertion or removal of an element index range
 * inside a container part (flagged when the range is in a table part), a changed part, a paragraph
 * range whose spell-check state changed, and the end of an update.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.DocumentName;

public interface DocumentChangeListener
{
	void documentNameChanged (Document model, DocumentName oldName, DocumentName newName);
	
	void elementsInserted (Document model, boolean tablePart, AbstractDocumentPart container,
		int firstElementIndex, int lastElementIndex);
	
	void elementsRemoved (Document model, boolean tablePart, AbstractDocumentPart container,
		int firstElementIndex, int lastElementIndex);
	
	void documentPartChanged (Document model, AbstractDocumentPart part);
	
	void spellCheckStateChanged (Document model, int startParagraph, int endParagraph);
	
	void updateFinished (Document model);
}
