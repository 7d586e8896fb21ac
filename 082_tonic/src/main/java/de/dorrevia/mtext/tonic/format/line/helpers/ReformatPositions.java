/*
 * Collects line format positions in insertion order, skipping a position whose span is the same
 * object as that of the last one added. The positions are exposed oldest first through peekFirst
 * or newest first through the descending iterator.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public class ReformatPositions {

    private final Deque<LineFormatPosition> mPositions = new LinkedList<LineFormatPosition>();
    private Span                           mLastSpan;

    public void addPosition(final LineFormatPosition position) {
        if (position == null) {
            return;
        }
        if (mLastSpan == position.getSpan()) {
            // avoid adding the same span multiple times in a row
            return;
        }
        mLastSpan = position.getSpan();
        mPositions.add(position);
    }

    /**
     * Goes through addPosition, so the other's first entry is dropped if it shares the span last
     * added here.
     */
    public void includePositions(final ReformatPositions other) {
        for (LineFormatPosition otherPosition : other.mPositions) {
            addPosition(otherPosition);
        }
    }

    public boolean isEmpty() {
        return mPositions.isEmpty();
    }

    public Iterator<LineFormatPosition> getDescendingIterator() {
        return mPositions.descendingIterator();
    }

    public LineFormatPosition peekFirst() {
        return mPositions.peekFirst();
    }

}
