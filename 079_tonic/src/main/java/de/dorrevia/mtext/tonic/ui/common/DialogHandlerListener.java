package de.dorrevia.mtext.tonic.ui.common;

/**
 * This interface is able to receive notification when a dialog is shown/hidden.
 *
 * It is necessary to register an instance during opening a dialog via
 * {@link DialogHandler#addDialogHandlerListener(DialogHandlerListener)}
 */
public interface DialogHandlerListener {
    /**
     * Both callbacks pass the handler the listener was registered on, so one listener can tell
     * apart several dialogs.
     */
    public void onDialogShow(DialogHandler dialogHandler);
    public void onDialogHide(DialogHandler dialogHandler);
}
