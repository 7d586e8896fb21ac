/*
 * Base for fields that sit in a span as a single item and own inline label containers as their
 * children. Each field counts as one position of span length but contributes no text. On a live
 * field, property changes are not applied directly: the setters return operations addressed by the
 * parent span's tree position and the field's span item id, and each operation carries the
 * matching static property setter. The nested Builder writes the same fields directly while
 * building, draws the span item id from its parent and inserts the result there. Two undelete
 * helpers recreate a removed field, one from a clone and one through a builder.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;

public abstract class AbstractInlineField<E extends ContentElement, S extends Style<E>,
        PC extends ContentElement>
        extends NonLeafContentElement<Span, InlineLabelContainer, E, S, PC>
        implements SpanItem, ContainerParent<Span, InlineLabelContainer>, InlineLabelParent {

    /**
     * Id used to identify a specific span item within a span.
     * This id is unique in the scope of its parent span.
     */
    protected int mSpanItemId;

    // Properties
    private String mFieldId;

    private String mFormId;

    private Localizable mDescription;

    protected AbstractInlineField(Span parent) {
        super(parent);
    }

    @Override
    public int getSpanItemId() {
        return mSpanItemId;
    }

    @Override
    public int length(AbstractPartInstance part, Language language) {
        // The field takes exactly one position in the span for every part and language, so span
        // offsets advance by one across it.
        return 1;
    }

    @Override
    public String resolveText(AbstractPartInstance part, Language language) {
        // No characters are contributed even though length reports 1, so callers must not assume
        // that resolved text length equals the summed lengths.
        return "";
    }

    /**
     * Returns the last inline label attached underneath the field or, if there is none,
     * the last inline label attached above the field.
     * If <code>null</code> is returned there is no inline label above or under the field.
     *
     * @return InlineLabelContainer or <code>null</code>
     */
    public InlineLabelContainer getLastInlineLabelContainer() {
        ElementList<InlineLabelContainer> items = getChildren();
        if (items != null && !items.isEmpty()) {
            InlineLabelContainer aboveLabel = null;
            InlineLabelContainer underLabel = null;
            // Each match overwrites the previous one, so after the loop the two variables hold the
            // last ABOVE and the last UNDER label in child order; children with any other position
            // are ignored.
            for (InlineLabelContainer container : items) {
                if (InlineLabelPosition.ABOVE.equals(container.getStyle().getPosition())) {
                    aboveLabel = container;
                } else if (InlineLabelPosition.UNDER.equals(container.getStyle().getPosition())) {
                    underLabel = container;
                }
            }

            // For children [ABOVE a1, UNDER u1, ABOVE a2] this returns u1; for [ABOVE a1, ABOVE
            // a2] it returns a2.
            return (underLabel != null) ? underLabel : aboveLabel;
        }
        return null;
    }

    /**
     * Returns the first inline label attached above the field or, if there is none,
     * the first inline label attached underneath the field.
     * If <code>null</code> is returned there is no inline label above or under the field.
     *
     * @return InlineLabelContainer or <code>null</code>
     */
    public InlineLabelContainer getFirstInlineLabelContainer() {
        ElementList<InlineLabelContainer> items = getChildren();
        if (items != null && !items.isEmpty()) {
            InlineLabelContainer underLabel = null;
            for (InlineLabelContainer container : items) {
                // An ABOVE label returns at once, so the first ABOVE wins even when an UNDER label
                // comes before it; the first UNDER is only kept as a fallback. For [UNDER u1,
                // ABOVE a1, UNDER u2] the result is a1, and for [UNDER u1, UNDER u2] it is u1.
                if (InlineLabelPosition.ABOVE.equals(container.getStyle().getPosition())) {
                    return container;
                } else if (InlineLabelPosition.UNDER.equals(container.getStyle().getPosition())) {
                    if (underLabel == null) {
                        underLabel = container;
                    }
                }
            }
            return underLabel != null ? underLabel : null;
        }
        return null;
    }

    public String getFieldId() {
        return mFieldId;
    }

    public String getFormId() {
        return mFormId;
    }

    public Localizable getDescription() {
        return mDescription;
    }

    /**
     * mFieldId stays unchanged here; the returned operation carries the old and new value, and
     * nothing changes until the caller applies it. The span argument gives the tree position at
     * which the operation looks for this field's span item id.
     */
    public Operation setFieldId(Span span, String fieldId) {
        return setSpanItemProperty(span, mFieldId, fieldId, FIELD_ID_SETTER);
    }

    public Operation setDescription(Span span, Localizable description) {
        return setSpanItemProperty(span, mDescription, description, DESCRIPTION_SETTER);
    }

    public Operation setFormId(Span span, String formId) {
        return setSpanItemProperty(span, mFormId, formId, FORM_ID_SETTER);
    }

    @Override
    public boolean isTextItem() {
        return false;
    }

    public abstract InlineFieldType getFieldType();

    /**
     * Computes the field type of this inline field based on the data node it
     * is attached to.
     *
     * @param node the DataNode attached to the inline field or <code>null</code> if no such data exists
     * @return corresponding field type
     */
    public abstract InlineFieldType computeFieldType(DataNode node);

    /**
     * Shared by the three public setters. The span item id is an int captured when the operation
     * is created, so an operation built before a reparent still holds the old id.
     */
    protected <T extends SpanItem, V> Operation setSpanItemProperty(Span span,
                                                                    V originalValue, V value,
                                                                    AbstractElement.PropertySetter<T, V> propertySetter) {
        return new SetSpanItemPropertyOperation<>(new TreePosition(span), mSpanItemId, originalValue, value,
                propertySetter);
    }

    /**
     * Common builder for all abstract inline fields.
     *
     * @param <T> type of the inline field to build
     * @param <B> builder for an inline field
     */
    public static abstract class Builder<T extends AbstractInlineField, B extends Builder>
            extends NonLeafContentElement.Builder<T, B, Span> {

        /**
         * The superclass only receives this parent's span; the full reference is kept for
         * nextSpanItemId and for add.
         */
        private SpanItemParent mParent;

        protected Builder(SpanItemParent parent) {
            // A null parent gives a parentless builder, and initialize and addToParent then skip
            // all parent handling.
            super(parent != null ? parent.getSpan() : null);
            mParent = parent;
        }

        public void setParent(SpanItemParent parent, int childIndex) {
            mParent = parent;
            // Unlike the constructor, this dereferences parent without a null check, so parent
            // must not be null here.
            super.setParent(mParent.getSpan(), childIndex);
        }

        @Override
        public B setElement(T element) {
            return super.setElement(element);
        }

        @Override
        protected void initialize(T builtInstance) {
            super.initialize(builtInstance);
            if (mParent != null) {
                builtInstance.setParent(mParent.getSpan());
                // Ids come from the parent's counter, which keeps them unique within that parent's
                // span.
                builtInstance.mSpanItemId = mParent.nextSpanItemId();
            }
        }

        @Override
        public void addToParent(T builtInstance) {
            if (mParent != null) {
                // A child index above -1 inserts at that position; any smaller value appends at
                // the end.
                if (mChildIndex > -1) {
                    mParent.add(mChildIndex, builtInstance);
                } else {
                    mParent.add(builtInstance);
                }
            }
        }

        /**
         * This writes straight to the instance under construction and bypasses the operation path
         * used on live fields; the unchecked cast to B keeps the concrete builder type for chained
         * calls.
         */
        public B setFieldId(String value) {
            AbstractInlineField bi = getBuiltInstance();
            bi.mFieldId = value;
            return (B) this;
        }

        public B setFormId(String formId) {
            AbstractInlineField bi = getBuiltInstance();
            bi.mFormId = formId;
            return (B) this;
        }

        public B setDescription(Localizable value) {
            AbstractInlineField bi = getBuiltInstance();
            bi.mDescription = value;
            return (B) this;
        }

        @Override
        public B copyFrom(T originalElement) {
            super.copyFrom(originalElement);

            AbstractInlineField bi = getBuiltInstance();
            // The id is copied as is, next to the three properties routed through this builder's
            // own setters.
            bi.mSpanItemId = originalElement.mSpanItemId;
            setFieldId(originalElement.getFieldId());
            setDescription(originalElement.getDescription());
            setFormId(originalElement.getFormId());

            return (B) this;
        }
    }

    @Override
    public void reparentSpanItem(SpanItemParent parent) {
        if (parent != null) {
            reparent(parent.getSpan());
            mSpanItemId = parent.nextSpanItemId();
        }
    }

    public Undelete<AbstractInlineField> createCloneUndelete() {
        return new CloneUndeleteImpl(this);
    }

    /**
     * Restores a removed field from a clone made when this object is constructed.
     */
    private static class CloneUndeleteImpl implements Undelete<AbstractInlineField> {

        private final AbstractInlineField mClone;

        CloneUndeleteImpl(AbstractInlineField field) {
            mClone = (AbstractInlineField) field.cloneSpanItem(null);
        }

        @Override
        public AbstractInlineField create(Element dom) {
            // The same clone instance is returned on every call, whatever dom is passed.
            return mClone;
        }
    }

    /**
     * Rebuilds a removed field through a builder instead of from a clone.
     */
    abstract static class UndeleteImpl<T extends AbstractInlineField, B extends Builder>
            extends ContentElement.ContentElementUndeleteImpl<T, B> {

        public UndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        @Override
        protected void initializeBuilder(T element, B builder) {
            // The three field properties are set on the builder before the superclass
            // initialization runs.
            builder.setFieldId(element.getFieldId());
            builder.setDescription(element.getDescription());
            builder.setFormId(element.getFormId());
            super.initializeBuilder(element, builder);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Property Setters
    /////////////////////////////////////////////////////////////////////////////////

    private final static AbstractElement.PropertySetter FIELD_ID_SETTER =
            new AbstractElement.PropertySetter<AbstractInlineField, String>() {

                @Override
                public void setProperty(AbstractInlineField item, String value) {
                    // Writes the field directly; this setter is handed to the operation built in
                    // setFieldId.
                    item.mFieldId = value;
                }

                @Override
                public String getPropertyName() {
                    return FIELD_ID_PROPERTY;
                }
            };

    /**
     * The property names follow one ClassName.Property pattern, and each is returned by the
     * matching setter's getPropertyName.
     */
    public static final String FORM_ID_PROPERTY = "AbstractInlineField.FormId";

    private final static AbstractElement.PropertySetter FORM_ID_SETTER =
            new AbstractElement.PropertySetter<AbstractInlineField, String>() {
                @Override
                public void setProperty(AbstractInlineField item, String value) {
                    item.mFormId = value;
                }

                @Override
                public String getPropertyName() {
                    return FORM_ID_PROPERTY;
                }
            };


    public static final String DESCRIPTION_PROPERTY = "AbstractInlineField.Description";

    private final static AbstractElement.PropertySetter DESCRIPTION_SETTER =
            new AbstractElement.PropertySetter<AbstractInlineField, Localizable>() {

                @Override
                public void setProperty(AbstractInlineField item, Localizable value) {
                    item.mDescription = value;
                }

                @Override
                public String getPropertyName() {
                    return DESCRIPTION_PROPERTY;
                }
            };

    /**
     * A compile-time constant, so FIELD_ID_SETTER above can use it despite the order of
     * declaration.
     */
    public static final String FIELD_ID_PROPERTY = "AbstractInlineField.FieldId";

}
