/*
 * Defines a container element that can sit below a section or attachment section and holds
 * container children. It adds visitor dispatch, its style type, a builder and undelete support on
 * top of AbstractSectionContainer.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class StaticContainer extends AbstractSectionContainer<StaticContainer, StaticContainerStyle> implements AttachmentSectionChild<ContainerParent, ContainerChild>, SectionChild<ContainerParent, ContainerChild> {
    /**
     * Restores a deleted static container using only the base content-element state, because the
     * class adds no fields of its own.
     */
    private static class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<StaticContainer, Builder> {
        protected UndeleteImpl(StaticContainer element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // The builder is created without a parent.
            return new Builder(null);
        }
    }

    public static class Builder extends AbstractContainer.Builder<StaticContainer, Builder> {
        Builder(final ContainerParent parent) {
            super(parent);
        }

        @Override
        protected StaticContainer createInstance() {
            // Passes the builder's parent to the new instance.
            return new StaticContainer(mParent);
        }
    }

    protected StaticContainer(final ContainerParent parent) {
        super(parent);
    }

    public DOMVisitorResult doStartVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException {
        // Dispatches to the static-container callbacks of the visitor.
        return visitor.visitStaticContainerStart(this, userData);
    }

    public DOMVisitorResult doEndVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitStaticContainerEnd(this, currentResult);
    }

    protected StaticContainerStyle createEmptyStyle() {
        // The default style is bound to this element.
        return StaticContainerStyle.builder().setElement(this).build();
    }

    public Class<StaticContainerStyle> getStyleType() {
        return StaticContainerStyle.class;
    }

    @Override
    public Builder getBuilder(ContainerParent parent) {
        return builder(parent);
    }

    /**
     * Gets a builder for {@link StaticContainer} objects.
     *
     * @param parent the element to which this element shall be added to
     * @return a builder
     */
    public static Builder builder(final ContainerParent parent) {
        // getBuilder and createCopyBuilder both create their builders here.
        return new Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(ContainerParent parent) {
        return builder(parent);
    }

    @Override
    public Undelete<StaticContainer> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }
}
