package de.dorrevia.mtext.tonic.editor.spellcheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * The word of a text field at an offset, as the single-field spell check finds it.
 */
class TextFieldSpellCheckerControllerTest {

    /** An offset on the second of two spaces yields the word before them. */
    @Test
    void offsetInRunOfSeparatorsYieldsPrecedingWord() {
        assertArrayEquals(new int[] { 0, 2 }, TextFieldSpellCheckerController.getWord("ab  cd", "[\\s\\u00A0]", 3));
    }
}
