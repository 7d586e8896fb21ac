package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;

/**
 * Span items context for a (marker) paragraph.
 */
public class MarkerSpanItemsContext extends AbstractMarkerSpanItemsContext {

    /**
     * Creates a new instance.
     *
     * @param spanContext the span context; the span offset specified there
     *            specifies the current offset inside all marker items
     * @param items the items list
     * @param spanItemsOffset the (symbolic) offset of items inside the span
     * @param markerStartOffset the offset of items from the start of the marker item
     * @param marker the marker responsible for the span items (marker paragraph)
     */
    public MarkerSpanItemsContext(final SpanOffsetContext spanContext,
                                  final ItemList<SpanItem> items,
                                  final int spanItemsOffset,
                                  final int markerStartOffset,
                                  final Marker marker) {
        super(spanContext, items, spanItemsOffset, markerStartOffset, marker);
    }

    @Override
    public int getMarkerPosition(final Marker marker) {
        // Start offset plus the marker's full length plus the item's text start, with the length
        // in this context's language. Example: 10 + 5 + 2 = 17.
        return mMarkerStartOffset + mMarker.length(getCurrentInstance(), getLanguage())
            + mMarker.getItemTextStartPosition(marker, getCurrentInstance());
    }
}
