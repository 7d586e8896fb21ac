package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.DataType;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Java bean for a marker that references a page number.
 * The page number is defined by the attributes
 * {@link #mPagePosition} and {@link #mPageScope}.
 */
public class MarkerPageRef extends AbstractMarkerRef implements Undeletable<MarkerPageRef>{

     /**
      * Snapshot for restoring a deleted marker. It keeps the builder state and a copy of the
      * per-instance string values as they were at deletion time.
      */
     static class UndeleteImpl implements Undelete<MarkerPageRef>{
         private Builder             mBuilder;
         private Map<AbstractPartInstance, String> mStringValuesMap;


         public UndeleteImpl(MarkerPageRef marker){
             mStringValuesMap = new HashMap<AbstractPartInstance, String>();

             // The snapshot has no parent span yet, so the builder starts with a null parent.
             mBuilder = MarkerPageRef.builder(null);
             initializeBuilder(marker);
         }

         private void initializeBuilder(MarkerPageRef marker) {
             mBuilder.copyFrom(marker);
             mStringValuesMap.putAll(marker.mStringValuesMap);
         }

         @Override
         public MarkerPageRef create(Element dom) {
             // The string values are added to the built marker separately from the builder state.
             // This way the restored marker resolves to the same texts as the deleted one.
             MarkerPageRef result = mBuilder.build();
             result.mStringValuesMap.putAll(mStringValuesMap);
             return result;
         }
     }

    /**
     * Builder for the {@link MarkerPageRef} class.
     */
    public static class Builder extends AbstractMarkerRefBuilder<MarkerPageRef, Builder>{
        protected Builder(SpanItemParent parent){
            super(parent);
        }

        /**
        * MarkerPageRefs directly produce their text, so input formats do not
        * make sense at this point.
        **/
        @Override
        public Builder setInputFormat(AbstractValueFormat format){
            return this;
        }

        @Override
        protected MarkerPageRef createInstance(){
            return new MarkerPageRef();
        }

        @Override
        public DataType getPredefinedDataType() {
            // Page references yield page numbers, so their predefined data type is NUMBER rather
            // than TEXT.
            return DataType.NUMBER;
        }

        @Override
        protected Builder getThisBuilder(){
            return this;
        }

        public Builder setPagePosition(PageNumberPosition position){
            getBuiltInstance().setPagePosition(position);

            return this;
        }

        public Builder setPageScope(PageNumberScope scope){
            getBuiltInstance().setPageScope(scope);

            return this;
        }

        @Override
        public Builder copyFrom(MarkerPageRef instanceToCopy) {
            // The page fields are copied before the base fields. A null position or scope on the
            // source becomes the default through the private setters.
            setPagePosition(instanceToCopy.getPagePosition());
            setPageScope(instanceToCopy.getPageScope());

            return super.copyFrom(instanceToCopy);
        }
    }

    /**
     * Never null: both private setters replace null with the default.
     */
    private PageNumberPosition mPagePosition = PageNumber.DEFAULT_POSITION;

    private PageNumberScope mPageScope = AbstractScopedSpanItem.DEFAULT_SCOPE;

    public static final String PAGE_POSITION_PROPERTY = "PageNumber.Position";

    /**
     * Create an empty instance for creation via reflection.
     */
    private MarkerPageRef(){
        super();
    }

    public MarkerPageRef(String identifier, String placeholder, MarkerScope scope,
            MarkerOccurrence occurrence){
        // The operation is fixed to CONCAT for page references; callers cannot choose another.
        super(identifier, placeholder, scope, occurrence, MarkerOperation.CONCAT);
    }

    @Override
    public AbstractValueFormat getInputFormat(){
        // Always null, matching the builder, which ignores any input format it is given.
        return null;
    }

    @Override
    public String toString(){
        return "MarkerPageRef[name=" + getName()
        + ", mPlaceholder=" + mPlaceholder + ", mScope=" + getScope() + ", mOccurence="
        + mOccurrence + ", mOperation=" + mOperation +", mPagePosition="
        + mPagePosition + ", mPageScope=" + mPageScope + "]";
    }

    @Override
    public Undelete<MarkerPageRef> createUndelete() {
        return new UndeleteImpl(this);
    }

    public static Builder builder(SpanItemParent parent){
        return new Builder(parent);
    }

    @Override
    public Builder getBulder(SpanItemParent parent) {
        return builder(parent);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        // Copies through the builder under the new parent. Unlike the undelete snapshot, this path
        // does not add the string values itself.
        return new Builder(parent).copyFrom(this).build();
    }

    /**
     * Goes through the private setter, so a null value set by an operation still ends up as the
     * default position.
     */
    private static final AbstractElement.PropertySetter<MarkerPageRef, PageNumberPosition> PAGE_POSITION_SETTER
    = new AbstractElement.PropertySetter<MarkerPageRef, PageNumberPosition>(){
        @Override
        public void setProperty(MarkerPageRef element, PageNumberPosition value) {
            element.setPagePosition(value);
        }

        @Override
        public String getPropertyName() {
            return PAGE_POSITION_PROPERTY;
        }
    };

    public static final String PAGE_SCOPE_PROPERTY = "PageNumber.Scope";
    private static final AbstractElement.PropertySetter<MarkerPageRef, PageNumberScope> PAGE_SCOPE_SETTER
    = new AbstractElement.PropertySetter<MarkerPageRef, PageNumberScope>(){
        @Override
        public void setProperty(MarkerPageRef element, PageNumberScope value) {
            element.setPageScope(value);
        }

        @Override
        public String getPropertyName() {
            return PAGE_SCOPE_PROPERTY;
        }
    };

    public PageNumberPosition getPagePosition(){
        return mPagePosition;
    }

    public PageNumberScope getPageScope(){
        return mPageScope;
    }

    /**
     * Sets the property <code>PagePosition</code>.
     * @param parent    the parent span the page position is set for.
     * @param position  the new position.
     * @return          the operation performing this change.
     * @see #setPagePosition(PageNumberPosition)
     */
    public Operation setPagePosition(Span parent, PageNumberPosition position){
        // Hands the current position to setSpanItemProperty alongside the new one, instead of
        // changing the field directly.
        return setSpanItemProperty(parent, mPagePosition, position, PAGE_POSITION_SETTER);
    }

    /**
     * Sets the property <code>PageScope</code>.
     * @param parent    the parent span the page scope is set for.
     * @param scope     the new scope.
     * @return          the operation performing this change.
     * @see #setPageScope(PageNumberScope)
     */
    public Operation setPageScope(Span parent, PageNumberScope scope){
        return setSpanItemProperty(parent, mPageScope, scope, PAGE_SCOPE_SETTER);
    }

    /**
     * Sets the property <code>mPagePosition</code>.
     * @param position  the position. If it is <code>null</code> the default position is set.
     */
    private void setPagePosition(PageNumberPosition position){
        mPagePosition = position != null ? position : PageNumber.DEFAULT_POSITION;
    }

    /**
     * Sets the property <code>mPageScope</code>.
     * @param scope  the scope. If it is <code>null</code> the default scope is set.
     */
    private void setPageScope(PageNumberScope scope){
        mPageScope = scope != null ? scope : AbstractScopedSpanItem.DEFAULT_SCOPE;
    }

}
