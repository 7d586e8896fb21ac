package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/**
 * Single-character shortcuts with no modifier or with Shift only get Ctrl added.
 */
class SWTAWTKeyTranslatorTest {

    @Test
    void aShiftOnlyLetterShortcutGetsCtrlAdded() {
        assertEquals(KeyStroke.getKeyStroke("ctrl pressed X"), SWTAWTKeyTranslator.parseShortcut("X"));
        assertEquals(KeyStroke.getKeyStroke("ctrl shift pressed X"), SWTAWTKeyTranslator.parseShortcut("SHIFT+X"));
    }
}
