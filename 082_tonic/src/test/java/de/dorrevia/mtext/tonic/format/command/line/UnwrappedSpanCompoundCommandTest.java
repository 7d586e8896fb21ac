/*
 * Checks that a compound line command built from two fixed-size member commands takes its size
 * from those members. The widths add up (5 + 7 = 12), and the height matches the taller member
 * (14) instead of the sum of both heights.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import java.util.List;
import org.junit.jupiter.api.Test;

class UnwrappedSpanCompoundCommandTest {

    /**
     * Stub member whose width and height are set in its constructor, so the compound's sizing can
     * be checked without real text. It creates no content view.
     */
    static class FixedCommand extends AbstractLineCommand {
        private int mFixedWidth;
        private int mFixedHeight;

        FixedCommand(int width, int height) {
            super(null, 0);
            mFixedWidth = width;
            mFixedHeight = height;
        }

        @Override
        protected int computeWidth() {
            return mFixedWidth;
        }

        @Override
        protected int computeHeight() {
            return mFixedHeight;
        }

        @Override
        protected ContentView doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext) {
            return null;
        }

        @Override
        public String getLocalizedName() {
            return "fixed";
        }

        @Override
        public String getLogInfo() {
            return "fixed";
        }
    }

    @Test
    void constructedCompoundIsSizedFromItsMembers() {
        UnwrappedSpanCompoundCommand compound = new UnwrappedSpanCompoundCommand(
                List.of(new FixedCommand(5, 10), new FixedCommand(7, 14)), null, false, false);

        // The members sit side by side, so 5 + 7 gives 12.
        assertEquals(12, compound.getWidth());
        // The height is 14 from the taller member, not 10 + 14 = 24.
        assertEquals(14, compound.getHeight());
    }
}
