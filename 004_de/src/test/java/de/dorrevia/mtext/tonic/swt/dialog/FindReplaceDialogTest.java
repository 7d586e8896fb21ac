/*
 * Checks that the Find/Replace dialog, built from the editor's dialog description and localized
 * texts, shows the expected title and text on each label, button and group. The test starts the
 * Xvfb display and builds a DialogUIProvider with a handler that ignores actions and a dynamic
 * proxy as the callback. It then shows the dialog, walks its widget tree depth-first, and compares
 * the collected texts in that order.
 */
package de.dorrevia.mtext.tonic.swt.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import de.dorrevia.mtext.tonic.ui.tool.FindReplaceCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Find/Replace (Ctrl+F in the editor): the dialog, built from the editor's own dialog UI and texts,
 * has a title and words on every label, group and button. Without the texts it threw
 * IllegalArgumentException at the direction group. SWT runs on the Xvfb display that the surefire
 * configuration names; skipped where Xvfb is missing.
 */
class FindReplaceDialogTest {

    @Test
    void theDialogShowsWordsOnEveryControl() throws Exception {
        // Called before the Display is created, so the Display opens on the virtual screen.
        XvfbDisplay.start();
        Display swt = new Display();
        try {
            Shell parent = new Shell(swt);
            // Both methods do nothing, because the test looks only at the controls and never
            // presses a button.
            ActionHandler<ActionCode> handler = new ActionHandler<ActionCode>() {
                public void performAction(Action<ActionCode> action) { }
                public void setActionShortcut(ActionCode code, Object parameter, Shortcut shortcut) { }
            };
            // The editor's callback; the dialog reads the selected text from it (none here).
            Object callback = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { FindReplaceCallback.class }, (proxy, method, args) -> null);
            I18N i18n = new I18N(SWTLocalizedStrings.get(SWTLocalizedStrings.Bundle.DOCUMENT_EDITOR_UI), null);
            DialogUIProvider provider = new DialogUIProvider(new UIActionManager(), handler, i18n);
            FindReplaceDialog dialog = new FindReplaceDialog(provider.getDialog(DialogCode.FIND_REPLACE, callback),
                parent, SWT.DIALOG_TRIM, getClass());
            // The checks below run after show(), on the shell that getDialog() returns.
            dialog.show();

            assertEquals("Find/Replace", dialog.getDialog().getText());
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getDialog(), texts);
            // The list is in tree order: the two field labels, then the Direction group's title
            // and its two buttons, then Options and its three buttons, then the three action
            // buttons. Reordering the layout fails this check even when every text is present.
            assertEquals(List.of("Find:", "Replace with:", "Direction", "Forward", "Backward", "Options",
                "Case sensitive", "Whole word", "Wrap search", "Find", "Replace", "Replace All"), texts);
        } finally {
            // Disposing the Display also disposes the parent and dialog shells, so a failed
            // assertion leaves no window open.
            swt.dispose();
        }
    }

    /**
     * Pre-order walk that adds each control's own text before its children's texts. A plain
     * Composite adds no text but is still searched.
     */
    private static void collectTexts(Composite parent, List<String> texts) {
        for (Control control : parent.getChildren()) {
            if (control instanceof Label) {
                texts.add(((Label) control).getText());
            } else if (control instanceof Button) {
                texts.add(((Button) control).getText());
            } else if (control instanceof Group) {
                texts.add(((Group) control).getText());
            }
            // This is a separate if rather than an else, because a Group is also a Composite: it
            // adds its title above and then its buttons here.
            if (control instanceof Composite) {
                collectTexts((Composite) control, texts);
            }
        }
    }
}
