package de.dorrevia.mtext.workbench.doceditor.editors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.Test;

/**
 * The contributor rebinds one SwingAction to the matching Swing action of each editor it switches
 * to; the Swing action bound before must no longer change its state.
 */
class SwingActionTest {

    @Test
    void theSwingActionBoundBeforeNoLongerDisablesTheAction() {
        javax.swing.Action before = new Noop();
        SwingAction action = new SwingAction(before, IAction.AS_PUSH_BUTTON);
        action.setSwingAction(new Noop());

        before.setEnabled(false);

        assertTrue(action.isEnabled(), "the Swing action bound before still drives the action");
    }

    private static final class Noop extends AbstractAction {
        Noop() {
            super("Bold");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }
}
