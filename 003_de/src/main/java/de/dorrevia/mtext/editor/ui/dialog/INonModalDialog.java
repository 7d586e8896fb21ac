package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Unlike IModalDialog.execute, show returns no result code; the caller keeps running while the
 * dialog is open.
 */
public interface INonModalDialog {

    /**
     * Show dialog and set focus to it.
     */
    void show();


    /**
     * Hide dialog.
     */
    void hide();


    /**
     * Activate dialog.
     */
    void activate();

}
