/*
 * Models an inline push-button field whose own data is a localizable title, on top of the shared
 * inline-field state from AbstractInlineField. A Builder makes a parentless instance and writes
 * the title straight into it. The live setTitle(Span, Localizable) goes through
 * setSpanItemProperty with TITLE_SETTER and returns an Operation. UndeleteImpl rebuilds a deleted
 * button through a fresh Builder, and the visitor hooks and field-type methods dispatch to
 * push-button specific handling.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

/**
 * Represents a button that must be pressed (press and release) to be activated.
 */
public class InlinePushButton extends AbstractInlineField<InlinePushButton, InlinePushButtonStyle, AbstractContainer> {

    /**
     * Caption and user instruction text; it stays null until a builder, copyFrom or TITLE_SETTER
     * assigns it.
     */
    private Localizable mTitle;

    /**
     * Re-creates a deleted button: createBuilder supplies an empty builder, and initializeBuilder
     * copies the title onto it before the superclass copies the shared inline-field state.
     */
    private static class UndeleteImpl extends AbstractInlineField.UndeleteImpl<InlinePushButton, InlinePushButton.Builder> {

        public UndeleteImpl(InlinePushButton element, Span parent) {
            super(element, parent);
        }

        @Override
        protected InlinePushButton.Builder createBuilder() {
            return InlinePushButton.builder(null);
        }

        @Override
        protected void initializeBuilder(InlinePushButton element, InlinePushButton.Builder builder) {
            builder.setTitle(element.getTitle());
            super.initializeBuilder(element, builder);
        }
    }

    /**
     * Builder for InlinePushButton instances.
     * @see de.dorrevia.mtext.tonic.dom.InlinePushButton#builder
     */
    public static class Builder extends AbstractInlineField.Builder<InlinePushButton, InlinePushButton.Builder> {

        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        @Override
        protected InlinePushButton createInstance() {
            // The instance starts without a parent span; the builder's setters then fill it in
            // place through getBuiltInstance.
            return new InlinePushButton(null);
        }

        /**
         * Sets the <tt>title</tt> of this button. This is the text that contains the button's caption and/or
         * its user instruction.
         */
        public InlinePushButton.Builder setTitle(Localizable title) {
            // Writes the field directly, so no Operation is produced, unlike the instance method
            // setTitle(Span, Localizable).
            getBuiltInstance().mTitle = title;
            return this;
        }

        @Override
        public InlinePushButton.Builder copyFrom(InlinePushButton instanceToCopy) {
            // Copies the shared inline-field state first and then the title, so a builder seeded
            // from an existing button carries both.
            super.copyFrom(instanceToCopy);
            setTitle(instanceToCopy.getTitle());
            return this;
        }
    }

    public InlinePushButton(Span parent) {
        super(parent);
    }

    @Override
    public Undelete createUndelete() {
        // The undelete record captures this button together with its current parent span.
        return new InlinePushButton.UndeleteImpl(this, getParent());
    }

    @Override
    public Class getStyleType() {
        return InlinePushButtonStyle.class;
    }

    /**
     * Returns the title of this button which is used to display the button's caption
     * and its user instruction.
     */
    @Attribute
    public Localizable getTitle() {
        return mTitle;
    }

    /**
     * Sets the title of this button.
     */
    public Operation setTitle(Span span, Localizable title) {
        // Passes the current title as the old value, and the new title with TITLE_SETTER, to
        // setSpanItemProperty; on this path mTitle is written only by that setter.
        return setSpanItemProperty(span, mTitle, title, TITLE_SETTER);
    }

    @Override
    protected InlinePushButtonStyle createEmptyStyle() {
        return InlinePushButtonStyle.builder()
                .setElement(this).build();
    }

    @Override
    public InlinePushButton.Builder getBuilder(Span parent) {
        return builder(parent);
    }

    /**
     * Creates a {@link de.dorrevia.mtext.tonic.dom.InlinePushButton.Builder} instance.
     */
    public static InlinePushButton.Builder builder(SpanItemParent parent) {
        return new InlinePushButton.Builder(parent);
    }

    @Override
    protected InlinePushButton.Builder createCopyBuilder(Span parent) {
        return builder(parent);
    }

    public static final String TITLE_PROPERTY = "InlinePushButton.Description";
    /**
     * Shared, stateless setter: setProperty assigns the private mTitle of whichever button it is
     * given, so the generic property code can change the field without a public mutator.
     */
    private static final AbstractElement.PropertySetter TITLE_SETTER =
            new AbstractElement.PropertySetter<InlinePushButton, Localizable>() {
                @Override
                public void setProperty(InlinePushButton element, Localizable value) {
                    element.mTitle = value;
                }

                @Override
                public String getPropertyName() {
                    return TITLE_PROPERTY;
                }
            };

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        // Delegates to clone with the new parent span and returns the copy typed as a SpanItem.
        return clone(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
            throws DOMVisitorException {
        // Double dispatch: selects the visitor's push-button start method and hands it the user
        // data as received.
        return visitor.visitInlinePushButtonStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        // Hands the result accumulated so far to the visitor's push-button end method.
        return visitor.visitInlinePushButtonEnd(this, currentResult);
    }

    @Override
    public InlineFieldType getFieldType() {
        return InlineFieldType.PUSHBUTTON;
    }

    @Override
    public InlineFieldType computeFieldType(DataNode dataNode) {
        // Ignores the data node, so the type is PUSHBUTTON in every case, matching getFieldType.
        return InlineFieldType.PUSHBUTTON;
    }
}
