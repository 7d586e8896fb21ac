/*
 * Opens and closes dialogs by enum code, caching one adapter per code in a map. The first
 * showDialog for a code creates the adapter; later calls reuse it and push any non-null parameter
 * into its DialogUI. Each call then adds the listener if one is given, applies the parameter and
 * shows the dialog. Only the DialogCode values INFO, FIND_REPLACE and INSERT_TABLE produce
 * adapters; other codes are ignored. hideDialog does nothing for a code that was never shown.
 */
package de.dorrevia.mtext.tonic.swt.dialog;

import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.IDialogManager;
import de.dorrevia.mtext.tonic.ui.common.ComponentInitializationException;
import de.dorrevia.mtext.tonic.ui.common.DialogHandlerListener;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.ui.common.Settings;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DialogManager implements IDialogManager {

    /**
     * A bordered shell with a title bar; adapters add modal, resize and close bits from their
     * DialogUI.
     */
    private static final int DEFAULT_DIALOG_STYLE = SWT.BORDER | SWT.TITLE;
    private final DialogUIProvider mDialogUI;
    private final Map<Enum, AbstractDialogWidgetAdapter> mDialogs = new HashMap<>();

    public DialogManager(DialogUIProvider dialogUI) {
        mDialogUI = dialogUI;
    }

    @Override
    public void showDialog(Enum code, Object parameter, DialogHandlerListener listener, String... params) throws ComponentInitializationException {
        AbstractDialogWidgetAdapter adapter = mDialogs.get(code);

        if (adapter == null) {
            adapter = createAdapter(code, parameter);
            // Nothing is cached for an unsupported code, so each later call tries creation again.
            if (adapter == null)
                return;
            mDialogs.put(code, adapter);
        } else if (parameter != null) {
            DialogUI dialogUI = adapter.getDialogUI();
            dialogUI.setProperty(DialogUI.PARAMETER, parameter);
        }

        // The listener is added on each call that passes one.
        if (listener != null)
            adapter.addDialogHandlerListener(listener);

        adapter.applyParameter(parameter);

        adapter.show();
    }

    protected AbstractDialogWidgetAdapter createAdapter(Enum code, Object parameter) {
        if (code instanceof DialogCode) {
            DialogUI dialogUI = mDialogUI.getDialog(code, parameter);

            switch ((DialogCode) code) {
                case INFO:
                    // InfoDialog is given no parent shell, unlike the other two.
                    return new InfoDialog(dialogUI, DEFAULT_DIALOG_STYLE, mDialogUI.getClass());
                case FIND_REPLACE:
                    return new FindReplaceDialog(dialogUI, getTopLevelShell(), DEFAULT_DIALOG_STYLE, mDialogUI.getClass());
                case INSERT_TABLE:
                    // The table dialog can also be minimised, maximised and resized.
                    int dialogStyle = DEFAULT_DIALOG_STYLE | SWT.MIN | SWT.MAX | SWT.RESIZE;
                    return new InsertTableDialog(dialogUI, getTopLevelShell(), dialogStyle, mDialogUI.getClass());

            }
        }

        return null;
    }

    @Override
    public void hideDialog(Enum code) {
        AbstractDialogWidgetAdapter adapter = mDialogs.get(code);
        if (adapter != null)
            adapter.hide();
    }

    private Shell getTopLevelShell() {
        // Walks from the active shell up to its root. It needs some shell of the display to be
        // active, since getActiveShell returns null otherwise.
        Control result = Display.getDefault().getActiveShell();
        while (result.getParent() != null)
            result = result.getParent();
        return (Shell) result;
    }

    @Override
    public DialogUIProvider getDialogUIProvider() {
        return mDialogUI;
    }

    @Override
    public void setSettings(Settings settings) {
    }
}
