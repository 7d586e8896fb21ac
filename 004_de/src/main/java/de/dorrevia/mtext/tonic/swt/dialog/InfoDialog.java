/*
 * Builds a small SWT message window with an icon and a message side by side, above a single
 * centred OK button. The text comes from the DialogUI's MESSAGE property, or from a String
 * PARAMETER when no message is set. The icon comes from the ICON property. The window attaches to
 * the shell that is active on the current display, and pressing OK disposes the shell that is
 * active at that moment.
 */
package de.dorrevia.mtext.tonic.swt.dialog;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.swt.controls.ButtonActionAdapter;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class InfoDialog extends AbstractDialogWidgetAdapter {

    /**
     * No parent shell is passed up; getParent below supplies one when it is asked for.
     */
    protected InfoDialog(DialogUI dialogUI, int style, Class resourceAccessor) {
        super(dialogUI, null, style, resourceAccessor);
    }

    @Override
    protected Shell getParent() {
        // Display.getCurrent() is non-null only on the SWT UI thread, so this must run there; the
        // result is null when no shell is active.
        return Display.getCurrent().getActiveShell();
    }

    @Override
    protected void build() {
        super.build();
        Shell dialog = getDialog();

        GridLayout mainLayout = new GridLayout(1, false);
        dialog.setLayout(mainLayout);

        Composite container = new Composite(dialog, SWT.NONE);
        // Two columns: the icon label goes in the first cell and the message label in the second.
        container.setLayout(new GridLayout(2, false));
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        container.setLayoutData(data);

        Label label = new Label(container, SWT.NONE);
        label.setImage(getImageResource(getDialogUI().getProperty(DialogUI.ICON)));
        label = new Label(container, SWT.NONE);
        String message = getDialogUI().getProperty(DialogUI.MESSAGE);
        // A PARAMETER that is not a String is ignored, and if neither property yields text the
        // label stays empty.
        if (message == null) {
            Object param = getDialogUI().getProperty(DialogUI.PARAMETER);
            if (param instanceof String) {
                message = (String) param;
            }
        }
        if (message != null) {
            label.setText(message);
        }
        data = new GridData();
        data.horizontalIndent = 5;
        label.setLayoutData(data);

        Composite buttons = new Composite(dialog, SWT.NONE);
        buttons.setLayout(new GridLayout(1, false));
        data = new GridData(SWT.CENTER, SWT.BEGINNING, true, false);
        buttons.setLayoutData(data);

        new OKButtonActionAdapter(buttons, getDialogUI().getAction(ActionCode.DIALOG_OK),
            getDialogUI().getClass()).findWidget();

        dialog.pack();
    }

    static class OKButtonActionAdapter extends ButtonActionAdapter {

        public OKButtonActionAdapter(Composite parent, Action action,
                Class resourceAccessor) {
            super(new ButtonWidgetFactory(parent, SWT.PUSH), action, resourceAccessor);
            GridData data = new GridData(SWT.CENTER, SWT.BEGINNING, true, false);
            // Keeps the OK button at least 75 pixels wide even when its caption is short.
            data.minimumWidth = 75;
            ((Button) getWidget()).setLayoutData(data);
        }

        @Override
        protected void widgetSelected() {
            Display.getCurrent().getActiveShell().dispose();
        }
    }
}
