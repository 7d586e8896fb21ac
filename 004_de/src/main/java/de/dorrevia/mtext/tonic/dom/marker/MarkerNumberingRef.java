/*
 * Provides a marker reference whose value is plain text and which has no input format. Its
 * builder's setInputFormat ignores its argument, and getInputFormat returns null. The undelete
 * snapshot copies the builder properties and the per-instance string values. It restores both into
 * a freshly built instance when the element is recreated.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.HashMap;
import java.util.Map;

public class MarkerNumberingRef extends AbstractMarkerRef implements Undeletable<MarkerNumberingRef> {
    static class UndeleteImpl implements Undelete<MarkerNumberingRef> {
        private Builder mBuilder;
        /**
         * Resolved strings are held apart from the builder because copyFrom copies only the
         * reference's properties, not the per-instance string values.
         */
        private Map<AbstractPartInstance, String> mStringValuesMap = new HashMap<AbstractPartInstance, String>();

        public UndeleteImpl(MarkerNumberingRef marker) {
            // The builder is made without a parent and is filled at once from the deleted marker.
            mBuilder = MarkerNumberingRef.builder(null);
            initializeBuilder(marker);
        }

        private void initializeBuilder(MarkerNumberingRef marker) {
            mBuilder.copyFrom(marker);
            // putAll copies the current entries into this map, so later changes to the marker's
            // map do not show up in the snapshot.
            mStringValuesMap.putAll(marker.mStringValuesMap);
        }

        @Override
        public MarkerNumberingRef create(Element dom) {
            MarkerNumberingRef result = mBuilder.build();
            // Puts the snapshot's strings back, so resolveText gives the earlier values again
            // instead of the placeholder.
            result.mStringValuesMap.putAll(mStringValuesMap);
            return result;
        }
    }

    public static class Builder extends AbstractMarkerRef.AbstractMarkerRefBuilder<MarkerNumberingRef, Builder> {
        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        @Override
        public Builder setInputFormat(AbstractValueFormat format) {
            // Takes no input format at all: the argument is dropped and this builder is returned
            // unchanged.
            return this;
        }

        @Override
        protected MarkerNumberingRef createInstance() {
            return new MarkerNumberingRef();
        }

        @Override
        public DataType getPredefinedDataType() {
            return DataType.TEXT;
        }

        @Override
        protected Builder getThisBuilder() {
            return this;
        }
    }

    /**
     * Private constructor
     */
    private MarkerNumberingRef() {
    }


    /**
     * Constructor that references scoped markers.
     * @param name The marker name of referenced markers
     * @param placeholder Placeholder to display if the marker has no value or is not found
     * @param scope Optional scope within, which the markers are searched
     * @param position Optional position of markers in the referenced scope
     */
    public MarkerNumberingRef(String name, String placeholder, MarkerScope scope, MarkerOccurrence position) {
        // The operation is always CONCAT for references made by this constructor.
        super(name, placeholder, scope, position, MarkerOperation.CONCAT);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        // The clone gets the name, placeholder, occurrence, scope, output format, script,
        // hyperlink flag and operation through copyFrom; its string-value map starts empty.
        return new Builder(parent).copyFrom(this).build();
    }

    @Override
    public AbstractValueFormat getInputFormat() {
        return null;
    }


    public static Builder builder(SpanItemParent parent) {
        return new Builder(parent);
    }

    @Override
    public Builder getBulder(SpanItemParent parent) {
        return builder(parent);
    }

    @Override
    public Undelete<MarkerNumberingRef> createUndelete() {
        // Each call takes a new snapshot of the current state.
        return new UndeleteImpl(this);
    }
}
