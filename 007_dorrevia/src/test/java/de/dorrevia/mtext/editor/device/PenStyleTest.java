package de.dorrevia.mtext.editor.device;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * Pen styles as MGraf line attributes store them: by the id that toMTextString writes.
 */
class PenStyleTest {

    @Test
    void noPenReadsBackAsNoPen() {
        int id = Integer.parseInt(PenStyle.PS_NONE.toMTextString());
        assertSame(PenStyle.PS_NONE, PenStyle.getByValue(id));
    }
}
