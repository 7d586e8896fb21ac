package de.dorrevia.mtext.workbench.controlcenter.dialog;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Base class for listeners which validate the content of a text control on
 * every modification.
 * 
 */
public abstract class TextModifyListener implements ModifyListener {

	/**
	 * The text control whose content is read on every modification.
	 */
	private Text listenedText;

	/**
	 * Create a new text modify listener.
	 * 
	 * @param text
	 *            Listened text.
	 */
	public TextModifyListener(Text text) {
		this.listenedText = text;
	}

	/**
	 * Check for the text validation error message.
	 * 
	 * @param text
	 *            The text to check.
	 * @return True, if the text value is valid, else false.
	 */
	protected abstract boolean checkValid(String text);

	/**
	 * Validates the current content of the listened text.
	 * 
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public void modifyText(ModifyEvent e) {
		String text = listenedText.getText();
		// The result of checkValid is discarded here, so any reaction to invalid input has to
		// happen inside checkValid.
		checkValid(text);
	}
}
