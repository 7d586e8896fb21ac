/*
 * Records one marker found while resolving a reference, together with the path of part instances
 * where it was found and its index. Further markers can be merged in with add. getItems then joins
 * the span items of the primary marker with those of each added marker, in the order they were
 * added. resolveText renders these items to one string, flattening nested markers.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.ArrayList;

public class MarkerInfo {
    private Marker mMarker;
    private PartInstancePath mMarkerPartInstancePath;
    private int mMarkerIndex = 0;
    private ArrayList<Marker> mAdditional;

    public MarkerInfo(Marker marker, PartInstancePath partInstancePath, int markerIndex) {
        mMarker = marker;
        // Keeps the result of copy() rather than the caller's path, so the caller can go on moving
        // its path without changing this record.
        mMarkerPartInstancePath = partInstancePath.copy();
        mMarkerIndex = markerIndex;
    }

    public Marker getMarker() {
        return mMarker;
    }

    public AbstractPartInstance getInstance() {
        // The instance is whatever part instance is current on the stored path.
        return (AbstractPartInstance)mMarkerPartInstancePath.getCurrent();
    }

    public boolean is(Marker marker, AbstractPartInstance markerInstance) {
        // Both conditions are needed: a marker that compares equal but sits in another part
        // instance does not match.
        if(marker.compare(getMarker()) && markerInstance.equals(getInstance())) {
            return true;
        }
        return false;
    }

    public PartInstancePath getMarkerPartInstancePath() {
        return mMarkerPartInstancePath;
    }

    public void add(Marker marker) {
        // The list is only created on the first add, and getItems relies on null to mean that no
        // markers were merged.
        if(mAdditional == null) {
            mAdditional = new ArrayList<Marker>();
        }
        mAdditional.add(marker);
    }

    @Override
    public String toString() {
        return mMarker.toString();
    }

    public int getMarkerIndex() {
        return mMarkerIndex;
    }

    public String resolveText(AbstractPartInstance instance, Language language) {
        ItemList<SpanItem> items = getItems();
        StringBuilder result = new StringBuilder();
        for(SpanItem spanItem : items) {
            result.append(resolveRenderedTextFor(spanItem, instance, language));
        }
        return result.toString();
    }

    /**
     * Returns the rendered text of a span item. A marker contributes the rendered
     * text of its children unless it is explicitly not rendered ({@code Boolean.FALSE}).
     *
     * @param spanItem The span item to render
     * @param instance The part instance to resolve the text for
     * @param language The language to resolve the text in
     * @return The rendered text
     */
    private String resolveRenderedTextFor(SpanItem spanItem, AbstractPartInstance instance, Language language) {
        StringBuilder result = new StringBuilder();
        if(spanItem instanceof Marker) {
            Marker marker = (Marker)spanItem;
            if(!Boolean.FALSE.equals(marker.isRendered())) {
                for(SpanItem item : marker.getItems()) {
                    result.append(resolveRenderedTextFor(item, instance, language));
                }
            }
        }
        else {
            // Non-marker items give their own resolved text for the instance and language.
            result = result.append(spanItem.resolveText(instance, language));
        }
        return result.toString();
    }

    public ItemList<SpanItem> getItems() {
        if(mAdditional == null) {
            // With nothing merged, the primary marker's own list is returned directly rather than
            // a new one.
            return mMarker.getItems();
        }
        else {
            // For example, primary items [A, B] and one added marker with [C] give [A, B, C]; the
            // primary marker's list is not extended.
            DefaultItemList result = new DefaultItemList<SpanItem>(mMarker.getItems());
            for(Marker m : mAdditional) {
                result.addAll(m.getItems());
            }
            return result;
        }
    }

}
