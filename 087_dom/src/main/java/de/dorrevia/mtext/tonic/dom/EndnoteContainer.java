/*
 * Defines a container element for endnotes that is visited through the visitor's general container
 * hooks and styled with an EndnoteContainerStyle bound to it. Its Builder creates the container
 * under a ContainerParent but adds nothing to that parent when building. Copying uses the same
 * builder, and undelete rebuilds the container through a builder created with a null parent.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * Container element for endnotes in a document.
 */
public class EndnoteContainer extends AbstractContainer<EndnoteContainer, EndnoteContainerStyle, ContainerParentContentElement>
    implements INoteContainer {
	protected EndnoteContainer(ContainerParent parent) {
		super(parent);
	}

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor initialResult, Map userData) throws DOMVisitorException {
        // Uses the general container hooks, so a visitor receives this element like any other
        // container.
        DOMVisitorResult ret = initialResult.visitContainerStart(this, userData);
        return ret;
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult nextResult) throws DOMVisitorException {
        DOMVisitorResult ret = visitor.visitContainerEnd(this, nextResult);
        return ret;
    }

    @Override
    protected EndnoteContainerStyle createEmptyStyle() {
        // The empty style is bound to this container through setElement before it is built.
        EndnoteContainerStyle ret = EndnoteContainerStyle.builder().setElement(this).build();
        return ret;
    }

    @Override
    public Class<EndnoteContainerStyle> getStyleType() {
        return EndnoteContainerStyle.class;
    }

    @Override
    public Builder getBuilder(ContainerParent parent)
    {
        return new Builder(parent);
    }

    public static Builder builder(ContainerParent parent)
    {
        Builder ret = new Builder(parent);
        return ret;
    }

    public static class Builder extends AbstractContainer.Builder<EndnoteContainer, Builder>
    {
        // for creation reflection or extension mechanisms may define other constructors
        protected Builder(ContainerParent parent)
        {
            super(parent);
        }

        @Override
        protected EndnoteContainer createInstance()
        {
            EndnoteContainer ret = new EndnoteContainer(mParent);
            return ret;
        }

        /**
         * Overridden with an empty body, so this builder adds nothing to the parent when the
         * container is built.
         */
        @Override
        public void addToParent(EndnoteContainer builtInstance) {
            // nothing to add here
        }
    }

    /**
     * The builder used when copying this container.
     */
    @Override
    protected Builder createCopyBuilder(ContainerParent parent)
    {
        // Copies use the same builder as new containers, so they are not added to the parent
        // either.
        return builder(parent);
    }

    @Override
    public Undelete<EndnoteContainer> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl
        extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<EndnoteContainer, Builder>
    {

        protected UndeleteImpl(EndnoteContainer element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The builder receives a null parent; the parent captured for the deleted element is
            // handed to the base class in the constructor instead.
            return EndnoteContainer.builder(null);
        }
    }
}
