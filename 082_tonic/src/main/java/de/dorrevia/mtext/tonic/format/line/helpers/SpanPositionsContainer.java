/*
 * Turns a character offset into a span's content into the index of the span item it falls in and
 * the position inside that item. calculatePositions must run before the getters are read. It also
 * flags when the offset lies at or beyond the end of all items.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public class SpanPositionsContainer {

    private final int mGivenSpanContentOffset;
    private int    mSpanItemFormattingPosition;
    private int    mSpanItemIndex;
    private boolean   isContentAvailable;

    public SpanPositionsContainer(final int spanContentOffset) {
        mGivenSpanContentOffset = spanContentOffset;
    }

    public void calculatePositions(final ItemList<SpanItem> spanItems, final Language language,
                                   final AbstractPartInstance instance) {
        // calculate values later needed for formatting at the starting position, if available
        isContentAvailable = true;
        // With an offset of zero, index and position stay at zero and content counts as available.
        if (mGivenSpanContentOffset > 0) {
            int remaining = mGivenSpanContentOffset;
            for (int i = 0; i < spanItems.size(); i++) {
                final SpanItem item = spanItems.get(i);
                // An item strictly longer than what remains contains the offset. Example: items of
                // lengths 3 and 5 with offset 4 skip the first item (remaining 1) and stop at
                // index 1, position 1.
                if (item.length(instance, language) > remaining) {
                    // calculate values
                    mSpanItemIndex = i;
                    mSpanItemFormattingPosition = remaining;
                    return;
                }
                remaining -= item.length(instance, language);
            }
            // Reached only when no item held the offset, including an offset equal to the total
            // length.
            if (remaining >= 0) {
                // offset exceeds all content
                isContentAvailable = false;
            }

        }
    }

    public int getSpanItemIndex() {
        return mSpanItemIndex;
    }

    public int getSpanItemFormattingPosition() {
        return mSpanItemFormattingPosition;
    }

    public void setSpanItemFormattingPosition(final int startPos) {
        mSpanItemFormattingPosition = startPos;
    }

    public boolean isContentAvailable() {
        return isContentAvailable;
    }

    @Override
    public String toString() {
        return "SpanPositionsContainer [mGivenSpanContentOffset=" + mGivenSpanContentOffset
                + ", mSpanItemFormattingPosition=" + mSpanItemFormattingPosition + ", mSpanItemIndex=" + mSpanItemIndex
                + ", isContentAvailable=" + isContentAvailable + "]";
    }

}
