/*
 * Defines a container element built through its own Builder with a ContainerParent. Its type
 * parameters fix its style to InlineLabelContainerStyle and its children to AbstractInlineField.
 * Copying and undeleting both create builders of this class, so a restored or copied element stays
 * an InlineLabelContainer. Visits are sent to the visitor's inline-label-container start and end
 * callbacks.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * An inline label container is used to create an inline label.
 */
public class InlineLabelContainer
        extends AbstractContainer<InlineLabelContainer, InlineLabelContainerStyle, AbstractInlineField>
{
    protected InlineLabelContainer(ContainerParent parent)
    {
        super(parent);
    }

    @Override
    public Builder getBuilder(ContainerParent parent)
    {
        return InlineLabelContainer.builder(parent);
    }

    /**
     * Create a new builder for an inline label container.
     *
     * @param parent Parent element or null
     * @return The new builder
     */
    @SuppressWarnings("unused")
    public static Builder builder(ContainerParent parent)
    {
        return new Builder(parent);
    }

    /**
     * Builder for {@link InlineLabelContainer} element.
     */
    public static class Builder
            extends AbstractContainer.Builder<InlineLabelContainer, Builder>
    {
        protected Builder(ContainerParent parent)
        {
            super(parent);
        }

        @Override
        protected InlineLabelContainer createInstance()
        {
            // The builder stores its parent under a more general type, so the cast back to
            // ContainerParent depends on the parent passed to the constructor.
            return new InlineLabelContainer((ContainerParent) mParent);
        }
    }

    @Override
    protected Builder createCopyBuilder(ContainerParent parent)
    {
        return builder(parent);
    }

    @SuppressWarnings("unused")
    @Override
    public Undelete<InlineLabelContainer> createUndelete()
    {
        // The undelete record keeps the current parent, so a removed container can be rebuilt in
        // the same place.
        return new UndeleteImpl(this, getParent());
    }

    @Override
    protected InlineLabelContainerStyle createEmptyStyle()
    {
        return InlineLabelContainerStyle.builder().setElement(this).build();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<InlineLabelContainerStyle> getStyleType()
    {
        return InlineLabelContainerStyle.class;
    }

    private static class UndeleteImpl
            extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<InlineLabelContainer, Builder>
    {
        protected UndeleteImpl(InlineLabelContainer element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The builder starts with no parent; the parent to restore into is the one held by the
            // undelete record instead.
            return InlineLabelContainer.builder(null);
        }
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
            throws DOMVisitorException
    {
        // Start and end hooks are paired, and the result of the start hook reaches doEndVisit as
        // currentResult.
        return visitor.visitInlineLabelContainerStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        return visitor.visitInlineLabelContainerEnd(this, currentResult);
    }
}
