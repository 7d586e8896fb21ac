/*
 * Checks that safeStringToInt reads "-1.234", with a dot as thousands separator, as -1234 rather
 * than 0.
 */
package de.dorrevia.mtext.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Numbers in MText notation.
 */
class ConstantsTest {

    @Test
    void leadingMinusWithThousandsSeparatorGivesANegativeNumber() {
        assertEquals(-1234, Constants.safeStringToInt("-1.234", 0));
    }
}
