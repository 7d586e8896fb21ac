/*
 * A span item that stands for a reference to a note, identified by a string id. Its visible text
 * is not computed from the note: resolveText returns whatever was last passed to updateValue,
 * while length reports at least one character. Building assigns a transient generated id from
 * ElementIdGenerator when none is present. Id and hyperlink changes come back as Operations from
 * setSpanItemProperty. UndeleteImpl restores the id, the flag and the text after a deletion.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractSpanItem;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undeletable;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementIdGenerator;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * <p>Java bean representation for a note reference.</p>
 * <p>A note reference is represented as a span item within a span.</p>
 */
public class NoteRef extends AbstractSpanItem implements Undeletable<NoteRef>{

    private String mId;

    /**
     * Starts empty until updateValue sets the displayed text.
     */
    private String mUpdateValue = "";

    /**
     * Null means unset; isProduceHyperlink reads it as false, while getProduceHyperlink returns
     * the raw value.
     */
    private Boolean mProduceHyperlink;

    /**
     * Transient, so it is left out when the object is serialized; the builder fills it when
     * missing.
     */
    private transient Long mGeneratedId;

    /**
     * Keeps the id, hyperlink flag and displayed text of the deleted reference.
     */
    static class UndeleteImpl implements Undelete<NoteRef>{
        private Builder mBuilder;
        /**
         * Kept outside the builder, which has no setter for the displayed text.
         */
        private String mUpdateValue;


        public UndeleteImpl(NoteRef noteRef){
            mBuilder = NoteRef.builder(null);

            initializeBuilder(noteRef);
        }

        private void initializeBuilder(NoteRef noteRef) {
            mBuilder.setId(noteRef.getId());
            mBuilder.setProduceHyperlink(noteRef.mProduceHyperlink);
            mUpdateValue = noteRef.mUpdateValue;
        }

        @Override
        public NoteRef create(Element dom) {
            NoteRef result = mBuilder.build();
            // Puts the saved text back, since the builder only restored the id and the hyperlink
            // flag.
            result.updateValue(mUpdateValue);

            return result;
        }
    }

    public static class Builder extends Span.SpanItemBuilder<NoteRef, Builder> {
        protected Builder(SpanItemParent parent){
            super(parent);
        }

        public Builder setId(String item){
            getBuiltInstance().mId = item;

            return this;
        }

        @Override
        protected NoteRef createInstance(){
            return new NoteRef();
        }

        public Builder setProduceHyperlink(Boolean value){
            getBuiltInstance().mProduceHyperlink = value;

            return this;
        }

        @Override
        protected void initialize(NoteRef builtInstance) {
            super.initialize(builtInstance);

            // An already set id is kept, so only a reference without one gets a fresh generated
            // id.
            if(builtInstance.getGeneratedId() == null){
                builtInstance.mGeneratedId = ElementIdGenerator
                    .getInstance().getGeneratedId();
            }
        }

        @Override
        public Builder copyFrom(NoteRef instanceToCopy) {
            super.copyFrom(instanceToCopy);

            setId(instanceToCopy.mId);
            setProduceHyperlink(instanceToCopy.mProduceHyperlink);

            return this;
        }
    }

    /**
     * Create a new note ref for serialization support.
     */
    private NoteRef(){
    }

    public String getId(){
        return mId;
    }

    public boolean isProduceHyperlink() {
        return mProduceHyperlink == null ? false : mProduceHyperlink;
    }

    @Attribute
    public Boolean getProduceHyperlink(){
        return mProduceHyperlink;
    }

    @Override
    public int length(AbstractPartInstance instance, Language language){
        int length = mUpdateValue.length();

        // Reports one character even for empty text, e.g. "" gives 1 and "12" gives 2, so the
        // reference never takes zero length in its span.
        return length < 1 ? 1 : length;
    }

    @Override
    public String resolveText(AbstractPartInstance instance, Language language){
        return mUpdateValue;
    }

    public Long getGeneratedId(){
        return mGeneratedId;
    }


    public static Builder builder(SpanItemParent parent){
        return new Builder(parent);
    }

    @Override
    public Builder getBulder(SpanItemParent parent) {
        return builder(parent);
    }

    @Override
    public String toString(){
        return "Note [" + mId + "]";
    }

    @Override
    public Undelete<NoteRef> createUndelete() {
        return new UndeleteImpl(this);
    }

    public Operation setNoteId(String newId, Span parent){
        // A new setter is created per call. It writes the id of the NoteRef it is applied to.
        return setSpanItemProperty(parent, mId, newId, new NoteRefPropertySetter<NoteRef, String>(ID_PROPERTY));
    }

    public Operation setProduceHyperlink(Boolean value, Span parent){
        // The anonymous setter is made per call and writes the flag of whichever element it is
        // applied to.
        return setSpanItemProperty(parent, mProduceHyperlink, value, new AbstractElement.PropertySetter<NoteRef, Boolean>(){
            @Override
            public void setProperty(NoteRef element, Boolean prop) {
                element.mProduceHyperlink = prop;
            }

            @Override
            public String getPropertyName() {
                return "NoteRef.ProduceHyperlink";
            }});
    }

    private class NoteRefPropertySetter<T, V> implements AbstractElement.PropertySetter<T,V>{

        private final String propName;

        public NoteRefPropertySetter(String propertyName){
            propName = propertyName;
        }

        @Override
        public void setProperty(T element, V value) {
            // Values that are neither String nor null are dropped without effect, and the element
            // is cast to NoteRef whatever T is.
            if(value instanceof String || value == null){
                ((NoteRef) element).mId = (String) value;
            }
        }

        @Override
        public String getPropertyName() {
            return propName;
        }

    }


    private static final String ID_PROPERTY = "NoteRef.Id";

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        return new Builder(parent).copyFrom(this).build();
    }

    /**
     * Only replaces the stored text; no Operation is created, unlike the property setters above.
     */
    public void updateValue(String value) {
        mUpdateValue = value;

    }
}
