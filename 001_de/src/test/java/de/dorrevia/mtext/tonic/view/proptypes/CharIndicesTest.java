package de.dorrevia.mtext.tonic.view.proptypes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * "a", word joiner, "b", space and a reduced second space: the joiner is kept for the caret at
 * index 1, the reduced space is not, at index 3.
 */
class CharIndicesTest {

    /** The text offset after the reduced space is corrected by that one space. */
    @Test
    void correctsTheTextOffsetAfterAReducedSpace() {
        CharIndices indices = new CharIndices();
        indices.add(1, true);
        indices.add(3, false);

        assertEquals(1, indices.getViewOffsetCorrection(5, false));
    }
}
