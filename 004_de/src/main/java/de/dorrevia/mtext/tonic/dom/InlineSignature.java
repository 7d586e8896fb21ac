/*
 * Models an inline signature field that holds a list of localizable reasons and a flag saying
 * whether choosing a reason is optional, on top of the shared inline-field state. The reason list
 * is created lazily: null means no reasons, and getReasons hides that by returning an empty list.
 * Builders and UndeleteImpl fill a parentless instance directly through addReason and the optional
 * flag. The public setReasons and setReasonOptional instead go through setProperty with a
 * PropertySetter and return an Operation.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * An <tt>InlineSignature</tt> is a special inline field that is used to display and to create signature
 * data.
 */
public class InlineSignature extends AbstractInlineField<InlineSignature, InlineSignatureStyle, AbstractContainer> {

    /**
     * Null until the first addReason call; REASONS_SETTER resets it to null, so a null or empty
     * replacement leaves it null rather than holding an empty list.
     */
    private DefaultItemList<Localizable> mReasons;

    /**
     * Rebuilds a deleted signature through a fresh parentless Builder filled from the deleted
     * element.
     */
    private static class UndeleteImpl extends AbstractInlineField.UndeleteImpl<InlineSignature, InlineSignature.Builder> {

        public UndeleteImpl(InlineSignature element, Span parent) {
            super(element, parent);
        }

        @Override
        protected InlineSignature.Builder createBuilder() {
            return InlineSignature.builder(null);
        }

        @Override
        protected void initializeBuilder(InlineSignature element, InlineSignature.Builder builder) {
            // Forwards to the superclass, then restores the reasons and the reason option.
            super.initializeBuilder(element, builder);
            // getReasons never yields null, so an element without reasons simply adds nothing in
            // this loop.
            for (Localizable reason : element.getReasons()) {
                builder.addReason(reason);
            }
            // isReasonOptional returns a primitive, so the builder's null check never triggers
            // here and the flag is copied in every case.
            builder.setReasonOptional(element.isReasonOptional());
        }
    }

    /**
     * Builder for InlineSignature instances.
     * @see InlineSignature#builder
     */
    public static class Builder extends AbstractInlineField.Builder<InlineSignature, InlineSignature.Builder> {

        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        @Override
        protected InlineSignature createInstance() {
            return new InlineSignature(null);
        }

        /**
         * Appends one reason in call order through the element's own addReason, which creates the
         * list on first use.
         */
        public void addReason(Localizable reason) {
            getBuiltInstance().addReason(reason);
        }

        public void setReasonOptional(Boolean reasonOptional) {
            // A null argument keeps the current value, which on a new instance is the default
            // true.
            if (reasonOptional != null) {
                getBuiltInstance().mReasonOptional = reasonOptional;
            }
        }
    }

    /**
     * Defaults to true, so a signature whose flag was never set treats the choice of a reason as
     * optional.
     */
    private boolean mReasonOptional = true;

    public InlineSignature(Span parent) {
        super(parent);
    }

    @Override
    public Undelete createUndelete() {
        return new InlineSignature.UndeleteImpl(this, getParent());
    }

    @Override
    public Class getStyleType() {
        return InlineSignatureStyle.class;
    }

    @Override
    protected InlineSignatureStyle createEmptyStyle() {
        return InlineSignatureStyle.builder().setElement(this).build();
    }

    /** Returns the possible reasons for this signature or an empty list */
    public Iterable<Localizable> getReasons() {
        // Returns the shared empty list constant when no list exists, so callers can iterate
        // without a null check.
        return (mReasons == null) ? DefaultElementList.NULLABLE_EMPTY_LIST : mReasons;
    }

    /** Returns true if this signature has reasons */
    public boolean hasReasons() {
        // False both when the list was never created and when it exists but is empty.
        return ((mReasons != null) && (!mReasons.isEmpty()));
    }

    /**
     * Returns true if selecting a reason is optional, false if a reason selection is mandatory.
     */
    public boolean isReasonOptional() {
        return mReasonOptional;
    }

    /**
     * Adds a reason for this signature
     */
    void addReason(Localizable value) {
        if (mReasons == null) {
            mReasons = new DefaultItemList.NullableDefaultItemList<>();
        }
        mReasons.add(value);
    }

    @Override
    public InlineSignature.Builder getBuilder(Span parent) {
        return builder(parent);
    }

    /**
     * Creates a {@link InlineSignature.Builder} instance.
     */
    public static InlineSignature.Builder builder(SpanItemParent parent) {
        return new InlineSignature.Builder(parent);
    }

    /**
     * Sets the possible reasons for this signature
     */
    public Operation setReasons(Iterable<Localizable> reasons) {
        // Passes getReasons() as the old value, so a signature without reasons reports the empty
        // list rather than null; unlike the push button's title setter, no Span is taken.
        return setProperty(getReasons(), reasons, REASONS_SETTER);
    }

    /**
     * Sets whether selecting a reason is optional for this signature
     */
    public Operation setReasonOptional(boolean value) {
        // Hands the current and new flag values, boxed, to setProperty with
        // REASON_OPTIONAL_SETTER.
        return setProperty(mReasonOptional, value, REASON_OPTIONAL_SETTER);
    }

    @Override
    protected InlineSignature.Builder createCopyBuilder(Span parent) {
        return builder(parent);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        return clone(parent);
    }

    public static final String REASONS_PROPERTY = "InlineSignature.Reasons";
    private static final AbstractElement.PropertySetter REASONS_SETTER =
            new AbstractElement.PropertySetter<InlineSignature, Iterable<Localizable>>() {
                @Override
                public void setProperty(InlineSignature element, Iterable<Localizable> value) {
                    // Clears the list before re-adding, so the result holds exactly the given
                    // reasons in their iteration order; a null or empty value leaves mReasons
                    // null.
                    element.mReasons = null;
                    if (value != null) {
                        for (Localizable v : value) {
                            element.addReason(v);
                        }
                    }
                }

                @Override
                public String getPropertyName() {
                    return REASONS_PROPERTY;
                }
            };

    public static final String REASON_OPTIONAL_PROPERTY = "InlineSignature.ReasonOptional";
    private static final AbstractElement.PropertySetter REASON_OPTIONAL_SETTER =
            new AbstractElement.PropertySetter<InlineSignature, Boolean>() {
                @Override
                public void setProperty(InlineSignature element, Boolean value) {
                    // The Boolean is unboxed into the primitive field, so this setter expects a
                    // non-null value.
                    element.mReasonOptional = value;
                }

                @Override
                public String getPropertyName() {
                    return REASON_OPTIONAL_PROPERTY;
                }
            };

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
            throws DOMVisitorException {
        // Dispatches to the visitor's signature start method with the user data.
        return visitor.visitInlineSignatureStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        // Hands the result so far to the visitor's signature end method.
        return visitor.visitInlineSignatureEnd(this, currentResult);
    }

    @Override
    public InlineFieldType getFieldType() {
        return InlineFieldType.SIGNATURE;
    }

    @Override
    public InlineFieldType computeFieldType(DataNode dataNode) {
        // Returns SIGNATURE whatever data node is given.
        return InlineFieldType.SIGNATURE;
    }

}
