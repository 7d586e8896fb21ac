package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A %container %footnote-capable element handles a MTML %footnote-container
 * 
 * <p>
 * In the DOM module a footnote container element behaves like an endnote container element; the two
 * are told apart by their type.
 * </p>
 * 
 * @see EndnoteContainer
 * 
 */
public class FootnoteContainer extends AbstractContainer<FootnoteContainer, FootnoteContainerStyle, ContainerParentContentElement> implements INoteContainer
{
    /**
     * A state instance being able to create a {@link FootnoteContainer} element.
     * 
     */
    static private class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<FootnoteContainer, Builder>
    {
        /**
         * The element and parent are kept by the superclass to recreate the container after
         * deletion.
         */
        protected UndeleteImpl(FootnoteContainer element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The builder starts without a parent, and building does not attach the container
            // anywhere.
            return FootnoteContainer.builder(null);
        }
    }

    public static class Builder extends AbstractContainer.Builder<FootnoteContainer, Builder>
    {
        protected Builder(ContainerParent parent)
        {
            super(parent);
        }

        @Override
        protected FootnoteContainer createInstance()
        {
            return new FootnoteContainer(mParent);
        }

        /**
         * Building leaves the parent's children unchanged, so whoever builds the container must
         * place it.
         */
        @Override
        public void addToParent(FootnoteContainer builtInstance)
        {
            // the container is not added to its parent
        }
    }

    /**
     * This constructor creates a footnote container as a child of a given container parent.
     * 
     * @param parent
     *            the parent that will have the footnote container as child
     */
    protected FootnoteContainer(ContainerParent parent)
    {
        super(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
        throws DOMVisitorException
    {
        // This uses the generic container callbacks; a visitor tells footnote from endnote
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
    protected FootnoteContainerStyle createEmptyStyle()
    {
        return FootnoteContainerStyle.builder().setElement(this).build();
    }

    @Override
    public Class<FootnoteContainerStyle> getStyleType()
    {
        return FootnoteContainerStyle.class;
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
    public Undelete<FootnoteContainer> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }
}
