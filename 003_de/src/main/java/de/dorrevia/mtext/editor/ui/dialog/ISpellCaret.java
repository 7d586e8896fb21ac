/*
 * Caret view used during spell checking to read and move the document position, select a range,
 * show the caret and scroll it into view.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.Drift;

public interface ISpellCaret {

	public int getDocumentPosition();
	
	public void setDocumentPosition(int docPos, Drift drift);
	
	public void setSelection(int startPos, int endPos, boolean disableAnchor);
	
	public void show();
	
	public boolean scrollToView(boolean caretOnly);
	
	public int getActivePosition();
}
