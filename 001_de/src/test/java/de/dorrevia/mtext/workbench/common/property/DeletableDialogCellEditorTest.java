/*
 * Checks that the Delete key clears the value of a DeletableDialogCellEditor only when
 * isDeleteEnabled returns true. Editor fixes that answer for each instance. valueAfterDelete
 * creates an editor on a shared shell, sets a value, sends a synthetic key event and returns the
 * value afterwards.
 */
package de.dorrevia.mtext.workbench.common.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dorrevia.mtext.tonic.swt.XvfbDisplay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class DeletableDialogCellEditorTest {

    /**
     * openDialogBox returns null, since no dialog is opened in this test.
     */
    private static class Editor extends DeletableDialogCellEditor {
        private final boolean mDeleteEnabled;

        Editor(boolean deleteEnabled) {
            mDeleteEnabled = deleteEnabled;
        }

        @Override
        public boolean isDeleteEnabled() {
            return mDeleteEnabled;
        }

        @Override
        protected Object openDialogBox(Control cellEditorWindow) {
            return null;
        }
    }

    /**
     * The key event goes to the child at index 1 of the editor's composite control; the test
     * depends on that child handling the key.
     */
    private static Object valueAfterDelete(Shell shell, boolean deleteEnabled) {
        Editor editor = new Editor(deleteEnabled);
        editor.create(shell);
        editor.setValue("value");
        Event event = new Event();
        // Only keyCode is set on the event, so the editor's handling must rest on that field
        // alone.
        event.keyCode = SWT.DEL;
        ((Composite) editor.getControl()).getChildren()[1].notifyListeners(SWT.KeyDown, event);
        return editor.getValue();
    }

    @Test
    void deleteClearsTheValueOnlyWhereDeleteIsEnabled() throws Exception {
        XvfbDisplay.start();
        Shell shell = new Shell(Display.getDefault());
        try {
            // With delete enabled the value becomes null, and without it the value set before is
            // kept.
            assertNull(valueAfterDelete(shell, true));
            assertEquals("value", valueAfterDelete(shell, false));
        } finally {
            shell.dispose();
        }
    }
}
