package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.format.line.helpers.SpanPositionsContainer;

/**
 * Base class for marker span items context implementations.
 */
public abstract class AbstractMarkerSpanItemsContext extends SpanItemsContext {
    /**
     * Offset of the items from the start of the marker item; subclasses add it to the positions
     * they compute in getMarkerPosition.
     */
    protected int mMarkerStartOffset = 0;
    /**
     * The marker owning these items; subclasses call its length and getItemTextStartPosition.
     */
    protected Marker mMarker;

    /**
     * Creates a new instance (for a marker paragraph).
     *
     * @param spanContext the span context; the span offset specified there
     *            specifies the current offset inside all marker items
     * @param items the items list
     * @param markerStartOffset the offset of items from the start of the marker item
     * @param marker the marker responsible for the span items (marker paragraph)
     */
    protected AbstractMarkerSpanItemsContext(final SpanOffsetContext spanContext, final ItemList<SpanItem> items,
            final int spanItemsOffset, final int markerStartOffset, final Marker marker) {
        // spanItemsOffset goes to the base context as the offset of the items inside the span,
        // separately from markerStartOffset.
        super(spanContext, items, spanItemsOffset);
        mMarkerStartOffset = markerStartOffset;
        mMarker = marker;
    }

    /**
     * Creates a new instance (for a marker paragraph/marker ref title).
     *
     * @param spanContext the span context; the span offset specified there
     *            specifies the current offset inside all marker items
     * @param items the items list
     * @param positions the span positions container
     * @param markerStartOffset the offset of items from the start of the marker item
     * @param marker the marker responsible for the span items (marker paragraph)
     */
    protected AbstractMarkerSpanItemsContext(final SpanOffsetContext spanContext, final ItemList<SpanItem> items,
            final int spanItemsOffset, final SpanPositionsContainer positions, final int markerStartOffset, final Marker marker) {
        // This variant hands an explicit positions container to the base context; marker ref
        // contexts pass a new one each time.
        super(spanContext, items, spanItemsOffset, positions);
        mMarkerStartOffset = markerStartOffset;
        mMarker = marker;
    }
}
