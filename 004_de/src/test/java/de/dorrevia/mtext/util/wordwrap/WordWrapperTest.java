/*
 * Checks that wordwrap keeps the empty line between paragraphs: "a\n\nb" at width 100, measured
 * with String::length, gives "a", "" and "b".
 */
package de.dorrevia.mtext.util.wordwrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class WordWrapperTest {

    @Test
    void anEmptyLineBetweenParagraphsStays() {
        assertEquals(List.of("a", "", "b"), WordWrapper.wordwrap("a\n\nb", 100, String::length));
    }
}
