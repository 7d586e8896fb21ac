/*
 * Modal spell check dialog that works on an ISpellDocument through an ISpellCaret, both supplied
 * by setters, and reports opening and closing to registered ISpellcheckDialogListener objects.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public interface ISpellcheckDialog extends IModalDialog {
	
	public void setDocument(ISpellDocument document);
	
	public ISpellDocument getDocument();
	
	public ISpellCaret getCaret();
	
	public void setCaret(ISpellCaret caret);
	
	public int execute();
	
	public boolean isVisible();
	
	public void setVisible(boolean b);

	public void addSpellcheckDialogListener(ISpellcheckDialogListener listener);
	
	public void removeSpellcheckDialogListener(ISpellcheckDialogListener listener);
}
