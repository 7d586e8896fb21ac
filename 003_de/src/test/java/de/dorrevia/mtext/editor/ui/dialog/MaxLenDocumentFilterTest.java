/*
 * Checks that a PlainDocument filtered by MaxLenDocumentFilter with a limit of 5 refuses both an
 * insert and a replace that would push a full field past 5 characters, and that its text stays
 * unchanged.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.junit.jupiter.api.Test;

/**
 * A field limited by MaxLenDocumentFilter keeps its maximum wherever the text goes in.
 */
class MaxLenDocumentFilterTest {

    @Test
    void textInsertedAtTheStartOfAFullFieldIsRefused() throws Exception {
        PlainDocument document = new PlainDocument();
        document.setDocumentFilter(new MaxLenDocumentFilter(5));
        document.insertString(0, "abcde", null);

        // Inserting 2 characters at 0 would give 7. Replacing 1 character with 3 at offset 1 would
        // also give 7. Both must throw BadLocationException.
        assertThrows(BadLocationException.class, () -> document.insertString(0, "xy", null));
        assertThrows(BadLocationException.class, () -> document.replace(1, 1, "xyz", null));

        assertEquals("abcde", document.getText(0, document.getLength()));
    }
}
