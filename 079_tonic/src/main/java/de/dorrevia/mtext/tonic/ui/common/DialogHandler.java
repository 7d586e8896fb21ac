package de.dorrevia.mtext.tonic.ui.common;

/**
 * This interface acts as callback interface for opened dialogs.
 * 
 */
public interface DialogHandler {
	/**
	 * Listeners added here get show and hide callbacks that pass this handler.
	 */
	void addDialogHandlerListener(DialogHandlerListener listener);

	void removeDialogHandlerListener(DialogHandlerListener listener);
}
