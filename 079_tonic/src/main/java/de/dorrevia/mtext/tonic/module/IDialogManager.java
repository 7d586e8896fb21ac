package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.ui.common.ComponentInitializationException;
import de.dorrevia.mtext.tonic.ui.common.DialogHandlerListener;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.ui.common.Settings;

/**
 * This interface is a generalized interface for managing dialog widgets used by the user interface
 *
 */
public interface IDialogManager {

    /**
     * The dialog code identifies the dialog to show; hideDialog takes the same code to close it
     * again.
     */
    public void showDialog(Enum dialogCode, Object dialogContext, DialogHandlerListener closeHandler, String... showDialogParams) throws ComponentInitializationException;

    public void hideDialog(Enum dialogCode);

    public DialogUIProvider getDialogUIProvider();

    public void setSettings(Settings settings);

}
