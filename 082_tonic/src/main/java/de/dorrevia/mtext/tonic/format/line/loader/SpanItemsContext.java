package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer;

/**
 * An extension of SpanOffsetContext to keep track of the positions
 * of all items in a span. This class is used if the contents of a span
 * are loaded with position information.
 */
public class SpanItemsContext extends SpanOffsetContext {

    private final ItemList<SpanItem> mItems;
    private final SpanPositionsContainer mPositions;

    /**
     * Starts a fresh positions container at spanItemsOffset.
     */
    public SpanItemsContext(SpanOffsetContext spanContext, ItemList<SpanItem> items, int spanItemsOffset) {
        // Only the format position and font metrics are taken from the given context.
        super(spanContext.getFormatPosition(), spanContext.getFontMetrics());
        mItems = items;
        mPositions = new SpanPositionsContainer(spanItemsOffset);
    }

    /**
     * Keeps the given container itself, so positions recorded here go into that same instance.
     */
    public SpanItemsContext(SpanOffsetContext spanContext, ItemList<SpanItem> items, int spanItemsOffset, SpanPositionsContainer positions) {
        super(spanContext.getFormatPosition(), spanContext.getFontMetrics());
        mItems = items;
        mPositions = positions;
    }

    public ItemList<SpanItem> getItems() {
        return mItems;
    }

    public SpanPositionsContainer getPositions() {
        return mPositions;
    }

    /**
     * Returns the logical position of a marker in the corresponding span.
     *
     * @param marker a marker instance
     * @return position
     */
    public int getMarkerPosition(Marker marker) {
        // The position is counted within the span for the current instance.
        return getSpan().getItemTextStartPosition(marker, getCurrentInstance());
    }

}
