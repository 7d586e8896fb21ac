/*
 * Models a container element that sits under a ContainerParent and can serve as a section child or
 * an attachment-section child. Visitors reach it through a start callback and an end callback. Its
 * style, builder and copy builder are all made on demand. A deletion is undone through an undelete
 * object that rebuilds the element from a fresh builder.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class StaticContainer
        extends AbstractSectionContainer<StaticContainer, StaticContainerStyle>
        implements AttachmentSectionChild<ContainerParent, ContainerChild>, SectionChild<ContainerParent, ContainerChild> {

    protected StaticContainer(ContainerParent parent) {
        super(parent);
    }

    /**
     * Dispatches to the visitor's static-container start callback and passes the caller's user
     * data on unchanged.
     */
    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, @SuppressWarnings("rawtypes") Map userData)
            throws DOMVisitorException {
        return visitor.visitStaticContainerStart(this, userData);
    }

    /**
     * Passes the result gathered so far to the end callback and returns whatever that callback
     * produces.
     */
    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitStaticContainerEnd(this, currentResult);
    }

    /**
     * Builds a style whose only builder setting is the back-reference to this element.
     */
    @Override
    protected StaticContainerStyle createEmptyStyle() {
        return StaticContainerStyle.builder().setElement(this).build();
    }

    @Override
    public Class<StaticContainerStyle> getStyleType() {
        return StaticContainerStyle.class;
    }

    @Override
    public StaticContainer.Builder getBuilder(ContainerParent parent) {
        return StaticContainer.builder(parent);
    }

    /**
     * A builder for creating receiver instances.
     */
    public static Builder builder(ContainerParent parent) {
        return new Builder(parent);
    }

    /**
     * Creates a builder used for copying receiver instances.
     */
    @Override
    protected Builder createCopyBuilder(ContainerParent parent) {
        return builder(parent);
    }

    public static class Builder extends AbstractContainer.Builder<StaticContainer, Builder> {

        Builder(ContainerParent parent) {
            super(parent);
        }

        /**
         * The cast narrows the inherited parent field; this builder is only constructed with a
         * ContainerParent.
         */
        @Override
        protected StaticContainer createInstance() {
            return new StaticContainer((ContainerParent) mParent);
        }
    }

    @Override
    public Undelete<StaticContainer> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<StaticContainer, Builder> {

        protected UndeleteImpl(StaticContainer element, Element parent) {
            super(element, parent);
        }

        /**
         * Starts from a builder without a parent; the element and parent captured at construction
         * go to the base undelete class.
         */
        @Override
        protected Builder createBuilder() {
            return StaticContainer.builder(null);
        }
    }
}
