/*
 * Defines the general container element, which may sit under any ContainerParent and holds child
 * content through its section-container base. Visiting dispatches to the visitor's container start
 * and end callbacks, and the empty style is a ContainerStyle bound to this element. Every builder
 * path (getBuilder, builder, copy builder and undelete) produces a Builder whose createInstance
 * makes a new Container under the builder's parent.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A container element of a template that can hold child containers and other content elements.
 */
public class Container extends AbstractSectionContainer<Container, ContainerStyle>
        implements ContainerChild<ContainerParent, ContainerChild>, SectionChild<ContainerParent, ContainerChild> {


    /**
     * Constructor
     * @param parent the parent element
     */
    protected Container(ContainerParent parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitContainerStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitContainerEnd(this, currentResult);
    }

    @Override
    protected ContainerStyle createEmptyStyle() {
        return ContainerStyle.builder().setElement(this).build();
    }

    @Override
    public Class<ContainerStyle> getStyleType() {
        return ContainerStyle.class;
    }

    @Override
    public Builder getBuilder(ContainerParent parent) {
        return builder(parent);
    }

    public static Builder builder(ContainerParent parent) {
        return new Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(ContainerParent parent) {
        return builder(parent);
    }

    /**
     * Builder class for this element.
     */
    public static class Builder extends AbstractContainer.Builder<Container,Builder> {

        protected Builder(ContainerParent parent) {
            super(parent);
        }

        @Override
        protected Container createInstance() {
            return new Container(mParent);
        }
    }

    /**
     * Captures this container together with its current parent, so a deleted container can later
     * be rebuilt.
     */
    @Override
    public Undelete<Container> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<Container, Builder> {

        protected UndeleteImpl(Container element, Element parent) {
            super(element, parent);
        }

        /**
         * The builder is created with a null parent; the parent passed to the constructor is kept
         * by the base class instead of being given to the builder.
         */
        @Override
        protected Builder createBuilder() {
            return builder(null);
        }
    }
}
