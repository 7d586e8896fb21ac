/*
 * Checks that VisibilityFilter notifies every listener registered at the time of a change, in the
 * order they were added. This must hold even when the first listener removes itself during its own
 * callback.
 */
package de.dorrevia.mtext.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Change notification of the visibility filter.
 */
class VisibilityFilterTest {

    @Test
    void listenerMayRemoveItselfWhileNotified() {
        final VisibilityFilter filter = new VisibilityFilter();
        final List<String> calls = new ArrayList<String>();
        filter.addChangeListener(new VisibilityFilter.FilterChangeListener() {
            @Override
            public void filterSettingsChanged(VisibilityFilter changedFilter) {
                calls.add("first");
                // Removing during notification must neither skip the second listener nor throw;
                // the expected list shows both ran.
                changedFilter.removeChangeListener(this);
            }
        });
        filter.addChangeListener(new VisibilityFilter.FilterChangeListener() {
            @Override
            public void filterSettingsChanged(VisibilityFilter changedFilter) {
                calls.add("second");
            }
        });

        // Hiding an element type is the settings change that fires the notification.
        filter.addHidden(ElementType.PARAGRAPH);

        assertEquals(Arrays.asList("first", "second"), calls);
    }
}
