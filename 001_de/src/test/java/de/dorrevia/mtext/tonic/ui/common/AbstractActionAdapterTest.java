/*
 * Verifies that an action adapter passes an action's enabled state on to its widget, except while
 * the action is permanently disabled. The anonymous adapter records each value given to
 * applyEnabled, and each assertion reads the last value recorded.
 */
package de.dorrevia.mtext.tonic.ui.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A widget follows its action's enabled state, and a permanently disabled action keeps it
 * disabled.
 */
class AbstractActionAdapterTest {

    /** Enabling a permanently disabled action leaves its widget disabled until the flag is cleared. */
    @Test
    void permanentlyDisabledActionKeepsItsWidgetDisabled() {
        Action<ActionCode> action = new Action<>(null, ActionCode.UNDO);
        List<Boolean> applied = new ArrayList<>();
        // Only applyEnabled records anything; the other apply methods are empty because this test
        // looks at the enabled state alone.
        new AbstractActionAdapter(action) {
            protected void applyName(String name) { }
            protected void applyDescription(String description) { }
            protected void applyEnabled(boolean enabled) { applied.add(enabled); }
            protected void applySelected(boolean selected) { }
            protected void applyVisible(boolean visible) { }
            protected void applyParameter(Object parameter) { }
            protected void applyReadOnly(boolean readOnly) { }
        };
        action.setProperty(AbstractAction.ENABLED, false);
        action.setProperty(AbstractAction.PERMANENTLY_DISABLED, true);

        // The action is now enabled, but PERMANENTLY_DISABLED is still set, so the widget must get
        // false.
        action.setEnabled(true);
        assertEquals(false, applied.get(applied.size() - 1));

        // Clearing the flag must apply the enabled state again; it is true since the earlier
        // setEnabled call.
        action.setProperty(AbstractAction.PERMANENTLY_DISABLED, false);
        assertEquals(true, applied.get(applied.size() - 1));
    }
}
