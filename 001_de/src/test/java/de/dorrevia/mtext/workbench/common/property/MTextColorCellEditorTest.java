/*
 * Checks that choosing the default color in the dialog of MTextColorCellEditor sets the editor
 * value to null. An asyncExec queued before openDialogBox runs inside the dialog's event loop,
 * finds the dialog shell and works its widgets. pickDefaultAndConfirm walks the control tree
 * depth-first, selects the default radio of any ColorPickerWidget and presses the OK button.
 */
package de.dorrevia.mtext.workbench.common.property;

import static org.junit.jupiter.api.Assertions.assertNull;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerWidget;
import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class MTextColorCellEditorTest {

    private static boolean pickDefaultAndConfirm(Control control) {
        if (control instanceof ColorPickerWidget) {
            Button defaultRadio = ((ColorPickerWidget) control).getOptions().mDefaultRadio;
            defaultRadio.setSelection(true);
            // Setting a selection in code sends no event, so Selection is fired by hand for the
            // widget's listeners to react.
            defaultRadio.notifyListeners(SWT.Selection, new Event());
        }
        // Dialog buttons hold their IDialogConstants id as data; returning true ends the walk once
        // OK has been pressed.
        if (control instanceof Button && Integer.valueOf(IDialogConstants.OK_ID).equals(control.getData())) {
            control.notifyListeners(SWT.Selection, new Event());
            return true;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                if (pickDefaultAndConfirm(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void choosingTheDefaultColorResetsTheValue() throws Exception {
        XvfbDisplay.start();
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        try {
            MTextColorCellEditor editor = new MTextColorCellEditor(shell, true, false);
            editor.setValue(new Color(10, 20, 30));
            display.asyncExec(() -> {
                for (Shell open : display.getShells()) {
                    // Every open shell except the test's own is searched, stopping at the first
                    // where OK was pressed.
                    if (open != shell && pickDefaultAndConfirm(open)) {
                        return;
                    }
                }
            });
            editor.openDialogBox(editor.getControl());
            // The value set before the dialog, 10, 20, 30, must be replaced by null.
            assertNull(editor.getValue());
        } finally {
            shell.dispose();
        }
    }
}
