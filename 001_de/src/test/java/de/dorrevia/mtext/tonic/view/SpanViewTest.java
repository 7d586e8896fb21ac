/*
 * Checks how SpanView.finishSplit counts the head of a split and moves the remaining view's span
 * offset past the invisible characters that fall inside that head.
 */
package de.dorrevia.mtext.tonic.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;
import org.junit.jupiter.api.Test;

class SpanViewTest {

    /** "abcdef|ghij" split at 6 with invisible characters at 2, 5 and 9: the head takes 6 + 2. */
    @Test
    void splitAdvancesTheSpanOffsetPastTheInvisibleCharactersOfTheHead() {
        CharIndices invisible = new CharIndices();
        invisible.add(2, true);
        invisible.add(5, true);
        invisible.add(9, true);
        SpanView view = new SpanView(null, 0, null, false, "ghij");
        view.setInvisibleChars(invisible);
        view.setSpanOffset(10);

        // Invisible indices 2 and 5 lie before the split at 6, index 9 after it, so the head
        // counts 6 + 2 = 8 and the offset moves from 10 to 10 + 8 = 18.
        assertEquals(8, view.finishSplit(new SpanView(null, 0, null, false, "abcdef"), 6));
        assertEquals(18, view.getSpanOffset());
    }
}
