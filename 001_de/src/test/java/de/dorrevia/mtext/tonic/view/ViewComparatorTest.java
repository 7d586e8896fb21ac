/*
 * Tests ViewComparator on paragraphs whose children change class, LineView before and ParView
 * after, recording each handler callback as a string in order. The first test checks the order of
 * add and remove events. The second checks that reporting stops once shouldContinue returns false.
 */
package de.dorrevia.mtext.tonic.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Comparing two paragraphs whose children are of other classes.
 */
class ViewComparatorTest {

    /** A line replaced by two paragraphs: one added, the line removed, one more added. */
    @Test
    void reportsALineReplacedByTwoParagraphs() {
        ParView before = new ParView(null);
        LineView line = new LineView(before);
        before.addChild(line);
        ParView after = new ParView(null);
        ParView first = new ParView(after);
        ParView second = new ParView(after);
        after.addChild(first);
        after.addChild(second);
        List<String> events = new ArrayList<>();
        // Identity against first tells the two added paragraphs apart; any other added view is
        // named second.
        IViewChangeHandler handler = new IViewChangeHandler() {
            public void viewAdded(Point pos, ParentedView view) {
                events.add("added " + (view == first ? "first" : "second"));
            }
            public void viewRemoved(Point pos, ParentedView view) {
                events.add("removed line");
            }
            public void viewModified(Point oldPos, ParentedView oldView, Point newPos, ParentedView newView) {
                events.add("modified");
            }
            // Three events are expected, so the limit of 10 is never reached and this test does
            // not stop early.
            public boolean shouldContinue() {
                return events.size() < 10;
            }
        };

        // Children of different classes are not reported as modified; the first paragraph is
        // reported before the line is removed.
        new ViewComparator(handler).compare(before, after);

        assertEquals(List.of("added first", "removed line", "added second"), events);
    }

    /** Two lines replaced by two paragraphs; the handler asks to stop after the first pair. */
    @Test
    void stopsWhenTheHandlerAsksTo() {
        // Two lines before and two paragraphs after, so a comparison that did not stop would
        // report more than two events.
        ParView before = new ParView(null);
        before.addChild(new LineView(before));
        before.addChild(new LineView(before));
        ParView after = new ParView(null);
        after.addChild(new ParView(after));
        after.addChild(new ParView(after));
        List<String> events = new ArrayList<>();
        IViewChangeHandler handler = new IViewChangeHandler() {
            public void viewAdded(Point pos, ParentedView view) {
                events.add("added");
            }
            public void viewRemoved(Point pos, ParentedView view) {
                events.add("removed");
            }
            public void viewModified(Point oldPos, ParentedView oldView, Point newPos, ParentedView newView) {
                events.add("modified");
            }
            // Answers false once one event is recorded. Two events are still expected, so the
            // comparator asks only after the removed and added pair, and the second line and
            // paragraph are never reported.
            public boolean shouldContinue() {
                return events.isEmpty();
            }
        };

        new ViewComparator(handler).compare(before, after);

        assertEquals(List.of("removed", "added"), events);
    }
}
