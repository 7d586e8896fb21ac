package de.dorrevia.mtext.tonic.swt.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.editor.controller.InsertTableDialogResult;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.swt.SWTLocalizedStrings;
import de.dorrevia.mtext.tonic.swt.XvfbDisplay;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.ui.common.I18N;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Insert > Table: the dialog, built from the editor's own dialog UI and texts, labels its four
 * spinners with their action titles, and its Insert button hands the result to its action and
 * closes the dialog alone, though the action left the parent shell active. The controls are made
 * with SWT on the Xvfb display that the surefire configuration names; skipped where Xvfb is missing.
 */
class InsertTableDialogTest {

    @Test
    void theDialogLabelsItsSpinnersAndInsertClosesOnlyItself() throws Exception {
        XvfbDisplay.start();
        Display swt = new Display();
        try {
            Shell parent = new Shell(swt);
            parent.open();
            List<Object> performed = new ArrayList<>();
            // As in the workbench after the editor inserts the table, the parent shell is active.
            ActionHandler<ActionCode> handler = new ActionHandler<ActionCode>() {
                public void performAction(Action<ActionCode> action) {
                    performed.add(action.getParameter());
                    parent.forceActive();
                    for (int i = 0; i < 100000 && swt.getActiveShell() != parent; i++) {
                        swt.readAndDispatch();
                    }
                    assertEquals(parent, swt.getActiveShell());
                }
                public void setActionShortcut(ActionCode code, Object parameter, Shortcut shortcut) { }
            };
            I18N i18n = new I18N(SWTLocalizedStrings.get(SWTLocalizedStrings.Bundle.DOCUMENT_EDITOR_UI), null);
            DialogUIProvider provider = new DialogUIProvider(new UIActionManager(), handler, i18n);
            InsertTableDialog dialog = new InsertTableDialog(provider.getDialog(DialogCode.INSERT_TABLE, null),
                parent, SWT.DIALOG_TRIM, getClass());
            dialog.show();

            List<String> labels = new ArrayList<>();
            for (Control spinner : ((Composite) dialog.getDialog().getChildren()[0]).getChildren()) {
                labels.add(((Label) ((Composite) spinner).getChildren()[0]).getText());
            }
            assertEquals(List.of("Columns", "Rows", "Header Rows", "Footer Rows"), labels);

            ((Composite) dialog.getDialog().getChildren()[2]).getChildren()[0].notifyListeners(SWT.Selection, new Event());
            assertTrue(performed.get(0) instanceof InsertTableDialogResult);
            assertTrue(dialog.getDialog().isDisposed());
            assertFalse(parent.isDisposed());
        } finally {
            swt.dispose();
        }
    }
}
