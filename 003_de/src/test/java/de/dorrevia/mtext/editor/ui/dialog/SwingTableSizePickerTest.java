/*
 * Sends a drag event to a point above and to the left of a SwingTableSizePicker and checks that
 * both the picker and its selection listener report one row and one column.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * Dragging over the table size picker selects at least one row and one column.
 */
class SwingTableSizePickerTest {

    @Test
    void draggingPastTheTopLeftCornerSelectsOneByOne() {
        SwingTableSizePicker picker = new SwingTableSizePicker();
        int[] reported = new int[2];
        picker.addSelectionChangeListener((sender, rows, cols) -> {
            reported[0] = rows;
            reported[1] = cols;
        });

        // The drag lands at -30,-30, outside the picker, and the selection is expected to be
        // clamped to 1 by 1. dispatchEvent delivers the event on this thread, so the checks can
        // follow at once.
        picker.dispatchEvent(new MouseEvent(picker, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                -30, -30, 1, false, MouseEvent.BUTTON1));

        assertEquals(1, picker.getSelectedRows());
        assertEquals(1, picker.getSelectedCols());
        assertEquals(1, reported[0]);
        assertEquals(1, reported[1]);
    }
}
