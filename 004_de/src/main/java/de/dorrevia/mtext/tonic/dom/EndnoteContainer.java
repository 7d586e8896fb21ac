package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A %container %endnote-capable element handles a MTML %endnote-container
 * 
 * <p>
 * In the DOM module an endnote container element behaves like a footnote container element; the two
 * are told apart by their type.
 * </p>
 * 
 * @see FootnoteContainer
 * 
 */
public class EndnoteContainer extends AbstractContainer<EndnoteContainer, EndnoteContainerStyle, ContainerParentContentElement> implements INoteContainer
{
    /**
     * A state instance being able to create a {@link EndnoteContainer} element.
     * 
     */
    static private class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<EndnoteContainer, Builder>
    {
        /**
         * The element and parent are kept by the superclass to recreate the container after
         * deletion.
         */
        protected UndeleteImpl(EndnoteContainer element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The builder starts without a parent, and building does not attach the container
            // anywhere.
            return EndnoteContainer.builder(null);
        }
    }
    
    public static class Builder extends AbstractContainer.Builder<EndnoteContainer, Builder>
    {
        protected Builder(ContainerParent parent)
        {
            super(parent);
        }

        @Override
        protected EndnoteContainer createInstance()
        {
            // The cast relies on this builder only being constructed with a ContainerParent.
            return new EndnoteContainer((ContainerParent)mParent);
        }

        /**
         * Building leaves the parent's children unchanged, so whoever builds the container must
         * place it.
         */
        @Override
        public void addToParent(EndnoteContainer builtInstance)
        {
            // the container is not added to its parent
        }
    }

    /**
     * This constructor creates an endnote container as a child of a given container parent.
     * 
     * @param parent
     *            the parent that will have the endnote container as child
     */
    protected EndnoteContainer(ContainerParent parent)
    {
        super(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
        throws DOMVisitorException
    {
        // This uses the generic container callbacks; a visitor tells endnote from footnote
        // containers by type.
        return visitor.visitContainerStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return visitor.visitContainerEnd(this, currentResult);
    }

    @Override
    protected EndnoteContainerStyle createEmptyStyle()
    {
        return EndnoteContainerStyle.builder().setElement(this).build();
    }

    @Override
    public Class<EndnoteContainerStyle> getStyleType()
    {
        return EndnoteContainerStyle.class;
    }

    @Override
    public Builder getBuilder(ContainerParent parent)
    {
        return builder(parent);
    }

    public static Builder builder(ContainerParent parent)
    {
        return new Builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(ContainerParent parent)
    {
        // Copies go through the same builder, so a copy is not attached to its parent either.
        return builder(parent);
    }
    
    @Override
    public Undelete<EndnoteContainer> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }
}
