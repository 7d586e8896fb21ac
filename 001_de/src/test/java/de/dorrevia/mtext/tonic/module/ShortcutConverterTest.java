package de.dorrevia.mtext.tonic.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A stored shortcut reads back the key it names, whatever the case of its letter.
 */
class ShortcutConverterTest {

    /** "CTRL s" is Ctrl+S, key code 83, not F4 (115). */
    @Test
    void lowercaseLetterKeyGivesTheLetterKey() throws Exception {
        Shortcut shortcut = new ShortcutConverter().deconvert("CTRL s");

        assertEquals(83, shortcut.getKeyCode());
        assertEquals("CTRL S", new ShortcutConverter().convert(shortcut));
    }
}
