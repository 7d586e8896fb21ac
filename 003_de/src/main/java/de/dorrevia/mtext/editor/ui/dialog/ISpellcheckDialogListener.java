/*
 * Receives the dialog instance when a spell check dialog window opens or closes.
 */
package de.dorrevia.mtext.editor.ui.dialog;

public interface ISpellcheckDialogListener {

	public void windowClosed(ISpellcheckDialog dialog);

	public void windowOpened(ISpellcheckDialog sd);
}
