package de.dorrevia.mtext.tonic.format.line.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Merging the spacing of a justified text into an empty set of operators.
 */
class HorizontalSpacingOperatorsTest {

    /** Two spaces widened to 2500 mpt each, beside 10000 mpt of text, give 15000 mpt. */
    @Test
    void takesTheWidenedSpaceWidthOverOnMerge() {
        HorizontalSpacingOperators text = new HorizontalSpacingOperators();
        text.setBlockWidth(10000);
        text.setSpacesCount(2);
        text.setSingleSpaceWidth(1000);
        text.setExtendedSpaceWidth(2500);
        HorizontalSpacingOperators merged = new HorizontalSpacingOperators();

        merged.mergeWithOperators(text);

        assertEquals(15000, merged.getOverallBlockWidth());
    }
}
