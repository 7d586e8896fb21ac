/*
 * Adapts the error dialog for the editor: it sets the editor caption, hides the "no more" button
 * and supplies the count and messages from an array of exceptions. setErrors stores the array and,
 * when no message is given, formats one from the error count before calling valuesChanged.
 * getErrorCount and getErrorMessage override hooks of SwingErrorDialog and both read the stored
 * array.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

/**
 * Fehlerdialog für den MText-Editor.
 */
public class SwingEditorErrorDialog extends SwingErrorDialog {

    private static final long serialVersionUID = 2219133540300423934L;
    private Exception[] mErrors;

    public SwingEditorErrorDialog(Dialog owner, DialogConfiguration configuration,
            SwingLocalizator localizator) throws HeadlessException {
        super(owner, configuration, localizator);
    }

    public SwingEditorErrorDialog(Frame owner, DialogConfiguration configuration,
            SwingLocalizator localizator) throws HeadlessException {
        super(owner, configuration, localizator);
    }

    @Override
    void initialize() {
        super.initialize();
        setTitle(mLocalizator.getString("ErrorsDialogCAPTION_EDITOR"));
        setButtonNoMoreVisible(false);
    }

    @Override
    int getErrorCount() {
        // A null array counts as zero errors.
        return mErrors == null ? 0 : mErrors.length;
    }

    @Override
    String getErrorMessage(int index) {
        // The index must lie below getErrorCount(); a null or empty array yields an empty message.
        return mErrors == null || mErrors.length == 0 ? "" : mErrors[index].getLocalizedMessage();
    }

    public Exception[] getErrors() {
        // Returns a copy of the array, so callers cannot replace the entries held by the dialog.
        return mErrors.clone();
    }

    public void setErrors(String message, Exception[] errors) {
        // Stored first because the default message below takes its count from this array. For
        // example, three exceptions and a null message format "ErrorsDialogERRORS_FOUND" with 3.
        mErrors = errors;
        if (message == null) {
            message =
                    mLocalizator.formatString("ErrorsDialogERRORS_FOUND",
                            new Object[] { Integer.valueOf(getErrorCount()) });
        }
        valuesChanged(message);
    }
}
