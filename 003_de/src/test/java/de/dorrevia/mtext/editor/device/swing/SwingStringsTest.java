/*
 * Checks the row ranges SwingStrings reports to list data listeners when strings are inserted
 * singly or in bulk, at the end or at an index.
 */
package de.dorrevia.mtext.editor.device.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

/**
 * The rows a list or combo box view is told were added when strings are inserted.
 */
class SwingStringsTest {

    @Test
    void insertingStringsReportsJustTheInsertedRows() {
        SwingStrings strings = new SwingStrings();
        strings.add("a");
        strings.add("b");
        List<String> added = new ArrayList<>();
        // The listener is added after "a" and "b", so those two inserts aren't recorded.
        strings.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                added.add(e.getIndex0() + "-" + e.getIndex1());
            }

            public void intervalRemoved(ListDataEvent e) {
            }

            public void contentsChanged(ListDataEvent e) {
            }
        });

        // List is now [x, a, b], and only row 0 is new.
        strings.add(0, "x");
        // Appending two strings to five makes [x, a, b, c, d]: rows 3 to 4.
        strings.addAll(List.of("c", "d").iterator());
        // Inserting at index 1 makes [x, y, z, a, b, c, d]: rows 1 to 2, and size 7.
        strings.addAll(1, List.of("y", "z").iterator());

        assertEquals(List.of("0-0", "3-4", "1-2"), added);
        assertEquals(7, strings.getSize());
    }
}
