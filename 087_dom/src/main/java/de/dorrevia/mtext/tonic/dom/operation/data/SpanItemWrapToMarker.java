/*
 * Extends the span item insert data with an array of marker indexes. The item list and start
 * marker index go to SpanItemInsert unchanged.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

import java.util.List;

public class SpanItemWrapToMarker extends SpanItemInsert
{
    private final Integer[] mItemIndexes;


    public SpanItemWrapToMarker(boolean inverted, TreePosition originalTreePosition,
        TreePosition currentTreePosition, List<SpanItem> itemList, int startMarkerIndex,
        Integer[] markerIndexes)
    {
        super(inverted, originalTreePosition, currentTreePosition, itemList, startMarkerIndex);
        // The array is kept by reference, so later changes to it by the caller show through
        // getItemIndexes.
        mItemIndexes = markerIndexes;
    }


    public Integer[] getItemIndexes()
    {
        return mItemIndexes;
    }
}
