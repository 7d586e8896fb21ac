/*
 * Records a Marker, the path of its part instance and an index, and can collect further markers
 * whose items are appended after the main one's. resolveText concatenates the text of those items.
 * For nested markers it descends into their children unless the marker reports isRendered as
 * FALSE, and every other item contributes its own resolveText.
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
    /**
     * Defaults to 0 but is always overwritten by the constructor.
     */
    private int mMarkerIndex = 0;

    /**
     * Created lazily on the first add; null means the main marker's items are used alone.
     */
    private ArrayList<Marker> mAdditional;

    public MarkerInfo(Marker marker, PartInstancePath partInstancePath, int markerIndex) {
        mMarker = marker;
        mMarkerPartInstancePath = partInstancePath.copy();
        mMarkerIndex = markerIndex;
    }

    public Marker getMarker() {
        return mMarker;
    }

    public AbstractPartInstance getInstance() {
        return mMarkerPartInstancePath.getCurrent();
    }

    /**
     * Matches when the marker compares equal through Marker.compare and the instance equals the
     * path's current instance. markerInstance must not be null.
     */
    public boolean is(Marker marker, AbstractPartInstance markerInstance) {
        return marker.compare(getMarker()) && ((Object) markerInstance).equals(getInstance());
    }

    public PartInstancePath getMarkerPartInstancePath() {
        return mMarkerPartInstancePath;
    }

    public void add(Marker marker) {
        if (mAdditional == null)
            mAdditional = new ArrayList<Marker>();
        mAdditional.add(marker);
    }

    public String toString() {
        return mMarker.toString();
    }

    public int getMarkerIndex() {
        return mMarkerIndex;
    }

    /**
     * Concatenates the rendered text of every item from getItems, the main marker's first and then
     * each added marker's in order of addition.
     */
    public String resolveText(AbstractPartInstance instance, Language language) {
        ItemList<SpanItem> items = getItems();
        StringBuilder result = new StringBuilder();
        for (SpanItem spanItem : items) {
            result.append(resolveRenderedTextFor(spanItem, instance, language));
        }
        return result.toString();
    }

    private String resolveRenderedTextFor(SpanItem spanItem, AbstractPartInstance instance, Language language) {
        StringBuilder result = new StringBuilder();
        if (spanItem instanceof Marker) {
            Marker marker = (Marker) spanItem;
            // Only an explicit FALSE hides a nested marker and its children; null counts as
            // rendered.
            if (!Boolean.FALSE.equals(marker.isRendered())) {
                for (SpanItem child : marker.getItems())
                    result.append(resolveRenderedTextFor(child, instance, language));
            }
        } else {
            result = result.append(spanItem.resolveText(instance, language));
        }
        return result.toString();
    }

    /**
     * With no additional markers, this returns the main marker's own list. Otherwise it builds a
     * new DefaultItemList seeded with those items and appends each added marker's items.
     */
    public ItemList<SpanItem> getItems() {
        if (mAdditional == null)
            return mMarker.getItems();

        DefaultItemList result = new DefaultItemList(mMarker.getItems());
        for (Marker m : mAdditional)
            result.addAll(m.getItems());
        return result;
    }
}
