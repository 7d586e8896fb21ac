/*
 * A marker reference span item whose text is resolved per part instance. It first looks in the
 * inherited map of cached strings, then joins the texts of the preresolved markers, then falls
 * back to the placeholder. The builder fills the two fields this class adds, data type and input
 * format, and reports TEXT as its predefined data type. After construction, both fields change
 * only through Operations built by setSpanItemProperty with the static setters. UndeleteImpl
 * snapshots the settings and cached strings so a deleted reference can be rebuilt.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Java bean representation for a search reference to a marker or footnote.</p>
 * <p>A reference defines a placeholder text to be displayed if no values are known
 * at the time the reference is resolved.</p>
 * <p>Examples are:</p>
 * <p>[ref to variable without value]</p>
 */
public class MarkerRef extends AbstractMarkerRef implements Undeletable<MarkerRef>{

    /**
     * Set only through the builder or setInputFormat(Span, ...), and returned by getInputFormat.
     */
    private AbstractValueFormat mInputFormat;

    /**
     * Stays null until the builder or setDataType(Span, ...) writes it; the builder's
     * getPredefinedDataType reports TEXT separately and does not fill this field.
     */
    private DataType mDataType;

    public static final String DATA_TYPE_PROPERTY = "MarkerRef.DataType";

    /**
     * Snapshots a deleted reference: its settings go into a builder and its cached per-instance
     * strings into a separate map, so later edits to the live marker do not change what create
     * restores.
     */
    static class UndeleteImpl implements Undelete<MarkerRef>{
        private Builder                         mBuilder;
        private Map<AbstractPartInstance, String>   mStringValuesMap;


        public UndeleteImpl(MarkerRef marker){
            mStringValuesMap = new HashMap<AbstractPartInstance, String>();

            // The builder has no parent; it only holds the copied settings until create is called.
            mBuilder = MarkerRef.builder(null);
            initializeBuilder(marker);
        }

        private void initializeBuilder(MarkerRef marker) {
            mBuilder.copyFrom(marker);
            mStringValuesMap.putAll(marker.mStringValuesMap);
        }

        @Override
        public MarkerRef create(Element dom) {
            MarkerRef result = mBuilder.build();
            // The builder does not carry the cached strings, so they are copied onto the rebuilt
            // marker here.
            result.mStringValuesMap.putAll(mStringValuesMap);
            return result;
        }
    }

    public static class Builder extends AbstractMarkerRefBuilder<MarkerRef, Builder>{
        protected Builder(SpanItemParent parent){
            super(parent);
        }

        @Override
        public Builder copyFrom(MarkerRef instanceToCopy) {
            // Copies the two fields this subclass adds, then lets the superclass copy the shared
            // marker fields.
            setDataType(instanceToCopy.getDataType());
            setInputFormat(instanceToCopy.getInputFormat());

            return super.copyFrom(instanceToCopy);
        }

        @Override
        protected MarkerRef createInstance(){
            return new MarkerRef();
        }

        @Override
        public Builder setInputFormat(AbstractValueFormat inputFormat) {
            // Writes straight into the instance under construction; unlike setInputFormat(Span,
            // ...), no Operation is produced.
            getBuiltInstance().mInputFormat = inputFormat;

            return this;
        }

        /**
         * Sets the data type of the marker reference.
         * @return      This instance.
         */
        public Builder setDataType(DataType dataType){
            getBuiltInstance().mDataType = dataType;

            return this;
        }

        @Override
        public DataType getPredefinedDataType() {
            return DataType.TEXT;
        }

        @Override
        protected Builder getThisBuilder(){
            return this;
        }
    }

    /**
     * Creates an empty instance to be filled for reflection.
     */
    private MarkerRef(){
        super();
    }

    public MarkerRef(String identifier, String placeholder,
            MarkerScope scope, MarkerOccurrence occurrence, MarkerOperation operation){
        super(identifier, placeholder, scope, occurrence, operation);
    }

    @Override
    public AbstractValueFormat getInputFormat() {
        return mInputFormat;
    }

    @Attribute
    public DataType getDataType() {
        return mDataType;
    }

    @Override
    public String toString(){
        return "MarkerRef[name=" + getName()
        + ", mPlaceholder=" + mPlaceholder + ", mScope=" + getScope() + ", mPosition="
        + mOccurrence + ", mOperation=" + mOperation + "]";
    }

    /**
     * Passes the current value as the old one, so the returned Operation holds both sides of the
     * change.
     */
    public Operation setDataType(Span parent, DataType type) {
        return setSpanItemProperty(parent, mDataType, type, DATA_TYPE_SETTER);
    }

    public Operation setInputFormat(Span parent, AbstractValueFormat format) {
        return setSpanItemProperty(parent, mInputFormat, format, INPUT_FORMAT_SETTER);
    }


    @Override
    public String resolveText(AbstractPartInstance instance, Language language) {
        // A string cached for this part instance wins. For example, with no cached string and
        // preresolved markers resolving to "3" and "7", the result is "37".
        String stringValue =
            mStringValuesMap.get(instance);

        if(stringValue == null){
            List<MarkerInfo> preresolvedMarkers = getPreresolvedMarkers(instance);
            if(preresolvedMarkers != null){
                StringBuilder value = new StringBuilder();

                for(MarkerInfo mi : preresolvedMarkers){
                    value.append(mi.resolveText(mi.getInstance(), language));
                }

                // An empty preresolved list gives "" here, which is non-null, so the placeholder
                // is not used in that case.
                stringValue = value.toString();
            }
        }

        // The placeholder is used only when neither source gave a value, and a null placeholder
        // becomes the empty string.
        return stringValue != null ? stringValue
                : mPlaceholder == null ? "" : mPlaceholder;
    }
    /**
     * One setter serves every MarkerRef, since the target element is passed in when the change is
     * applied.
     */
    private static final AbstractElement.PropertySetter DATA_TYPE_SETTER = new AbstractElement.PropertySetter<MarkerRef, DataType>(){
        @Override
        public void setProperty(MarkerRef element, DataType value) {
            element.mDataType = value;
        }

        @Override
        public String getPropertyName() { return DATA_TYPE_PROPERTY;}

    };

    public static final String INPUT_FORMAT_PROPERTY = "MarkerRef.InputFormat";
    private static final AbstractElement.PropertySetter INPUT_FORMAT_SETTER =
        new AbstractElement.PropertySetter<MarkerRef, AbstractValueFormat>(){
        @Override
        public void setProperty(MarkerRef element, AbstractValueFormat value) {
            element.mInputFormat = value;
        }

        @Override
        public String getPropertyName() {return INPUT_FORMAT_PROPERTY; }
    };

    public static Builder builder(SpanItemParent parent){
        return new Builder(parent);
    }

    @Override
    public Builder getBulder(SpanItemParent parent) {
        return builder(parent);
    }

    @Override
    public Undelete<MarkerRef> createUndelete() {
        return new UndeleteImpl(this);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        return new Builder(parent).copyFrom(this).build();
    }
}
