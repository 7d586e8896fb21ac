/*
 * Checks that AppendingLCSCleanupCollector reports match positions of views that begin inside
 * their strings.
 */
package de.dorrevia.mtext.util.diff.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.util.diff.core.GreedySES;
import de.dorrevia.mtext.util.diff.core.IDiffLCSCollector;
import de.dorrevia.mtext.util.diff.string.MutableChar;
import de.dorrevia.mtext.util.diff.string.SimpleString;

import org.junit.jupiter.api.Test;

/**
 * Cleaning up the common sequence of two views that begin inside their strings.
 */
class AppendingLCSCleanupCollectorTest {

    @Test
    void viewsNotAtTheStartOfTheirStringsAreDiffed() {
        // Both views start at index 2: a covers abc, b covers abxc.
        SimpleString a = new SimpleString("xyabc").substring(2, 5);
        SimpleString b = new SimpleString("xyabxc").substring(2, 6);
        StringBuilder matches = new StringBuilder();
        // Writes each match as posA,posB followed by a blank.
        IDiffLCSCollector recorder = new IDiffLCSCollector() {
            public void processMatch(int posA, int posB) {
                matches.append(posA).append(',').append(posB).append(' ');
            }

            public void finish() {
            }
        };

        GreedySES.findLCS(a, b, new AppendingLCSCleanupCollector<MutableChar>(recorder, 1, a, b, null));

        // The positions are those in the whole strings, offset by the view start of 2: a at 2, b
        // at 2; b at 3, 3; c at 4 in a and 5 in b, past the extra x.
        assertEquals("2,2 3,3 4,5 ", matches.toString());
    }
}
