package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer;

/**
 * Span items context for a marker ref paragraph.
 */
public class MarkerRefSpanItemsContext extends AbstractMarkerSpanItemsContext {

    /**
     * Creates a new instance.
     *
     * @param spanContext the span context; the span offset specified there
     *            specifies the current offset inside all marker items
     * @param items the items list
     * @param spanItemsOffset the (symbolic) offset of items inside the span
     * @param markerRefStartOffset the (symbolic) offset of the reference inside
     *            the span
     * @param marker the marker responsible for the span items (marker paragraph)
     */
    public MarkerRefSpanItemsContext(final SpanOffsetContext spanContext,
                                     final ItemList<SpanItem> items,
                                     final int spanItemsOffset,
                                     final int markerRefStartOffset,
                                     final Marker marker) {

        // Each reference context gets its own new positions container.
        super(spanContext, items, spanItemsOffset, new SpanPositionsContainer(0), markerRefStartOffset, marker);
    }

    @Override
    public int getMarkerPosition(final Marker marker) {
        // Ref start offset plus the item's text start inside the marker; unlike the marker
        // paragraph, the marker's length is not added. Example: ref at 4 and item at 2 give 6.
        return mMarkerStartOffset + mMarker.getItemTextStartPosition(marker, getCurrentInstance());
    }
}
