/*
 * Checks that text inserted into SwingMemoField's inner edit field reaches its value-changed
 * listeners once, with the field's full text.
 */
package de.dorrevia.mtext.editor.device.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.IWidget;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SwingMemoFieldTest {

    @Test
    void typedTextNotifiesTheValueChangedListeners() {
        SwingMemoField field = new SwingMemoField(null);
        List<String> values = new ArrayList<>();
        field.addValueChangeListener(new IValueChangedListener() {
            // Returns true for every change, so the listener never vetoes the insert.
            public boolean beforeChange(IWidget widget, String text, int startPosition, int endPosition, String newText) {
                return true;
            }

            public void valueChanged(IWidget widget, String text) {
                values.add(text);
            }
        });

        // replaceSelection inserts at the caret of the empty field, as typing would.
        field.mEditField.replaceSelection("abc");

        // Exactly one notification is expected for the three inserted characters.
        assertEquals(List.of("abc"), values);
    }
}
