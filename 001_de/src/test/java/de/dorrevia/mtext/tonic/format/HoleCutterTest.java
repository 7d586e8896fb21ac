package de.dorrevia.mtext.tonic.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

import org.junit.jupiter.api.Test;

/**
 * Cutting a line that is too narrow between two holes.
 */
class HoleCutterTest {

    /** Holes ending at 100 and 300 leave the line too narrow; it fits again right below 100. */
    @Test
    void movesTheLineBelowTheHoleThatEndsFirst() {
        HoleCutter cutter = new HoleCutter();
        cutter.addHole(WrapText.END, 0, 0, 500, 100);
        cutter.addHole(WrapText.START, 700, 0, 1000, 300);

        HoleCutter.LineGaps gaps = cutter.cutLineAt(0, 0, 1000, 20, 400);

        assertEquals(101, gaps.getTop());
        assertEquals(700, gaps.getWidth());
    }
}
