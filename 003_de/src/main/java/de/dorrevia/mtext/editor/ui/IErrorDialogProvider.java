package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.ui.dialog.DialogFactory;

/**
 * Base contract for showing error and yes/no dialogs. It also exposes the IWindow holding the
 * current selection and the factory used to build dialogs.
 */
public interface IErrorDialogProvider {
	/**
	 * Returns the window being used to manage primary elements of the editor
	 * window, especially the current selection.
	 */
	public IWindow getWindow();

	/**
	 * Displays an error message with the given title and text.
	 * 
	 * @param title The title of the error message dialog.
	 * @param message The error message text.
	 */
	void errorMessage(String title, String message);

	/**
	 * Displays a yes/no confirm dialog with the given title and text.
	 * 
	 * @param title The text used as title for the confirm dialog.
	 * @param text The message to be displayed as message in the confirm dialog.
	 * @return Whether the user confirmed the dialog.
	 */
	boolean yesNoConfirm(String title, String text, int defaultButton);
	
	/**
	 * Gets the current dialog factory.
	 */
	DialogFactory getDialogFactory();
}
