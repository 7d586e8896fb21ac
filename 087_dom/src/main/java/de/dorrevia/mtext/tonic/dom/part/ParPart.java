package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.List;
import java.util.Map;

/**
 * The <code>ParPart</code> is a part able to store elements of type {@link ParElement}s.
 * It's a root element in a {@link ParElement} tree.
 * 
 */
public class ParPart extends Part<ParElement, ParChild, ParPart> implements ParElement<ParElement, ParChild>, ParChild<ParElement, ParChild>, ParPartSelectorChild<ParElement, ParChild>
{
    /**
     * Representation key for par parts.
     */
    public static final Resource.RepresentationKey<ParPart> PAR_PART = new Resource.RepresentationKey<>("par_part");

    /**
     * Runs once when the class is initialized and ties ParPart to the "par_part" representation
     * key.
     */
    static
    {
        Part.registerRepresentationFactory(ParPart.class, PAR_PART);
    }


    /**
     * Creates a new instance with the given parent
     * @param parent the parent element (not <code>null</code>)
     */
    protected ParPart(final ParElement parent)
    {
        super(parent);
    }

    @Override
    public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException
    {
        return visitor.visitParPartStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitParPartEnd(this, currentResult);
    }


    public static Builder builder(final ParElement parent)
    {
        return new Builder(parent);
    }

    /**
     * Builder for {@link ParPart} instances.
     * 
     * 
     */
    public static class Builder extends Part.Builder<ParPart, Builder, ParElement>
    {

        /**
         * Creates a new builder with the given parent.
         * @param parent the parent element (not <code>null</code>)
         */
        private Builder(final ParElement parent)
        {
            super(parent);
        }

        @Override
        protected ParPart createInstance() {
            return new ParPart(mParent);
        }


        /**
         * Sets children elements at once.
         * All current existing children will be deleted.
         * @param children the children elements of type {@link ParChild}
         * @return the builder itself
         */
        public Builder setChildren(final List<ParChild> children)
        {
            // Existing children are removed first, so the given list fully replaces them in its
            // own order.
            getBuiltInstance().clearChildren();
            for (ParChild child : children)
                getBuiltInstance().addChild(child);
            return this;
        }
    }

    @Override
    public Undelete<ParPart> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Restores a deleted ParPart through a fresh builder.
     */
    private static class UndeleteImpl extends PartUndeleteImpl<ParPart, Builder> {

        protected UndeleteImpl(final ParPart element, final Element parent) {
          super(element, parent);
        }

        @Override
        protected Builder createBuilder() {          
            // The cast only types the null argument; the builder is created without a parent.
            return ParPart.builder((ParElement) null);
        }
      
    }

    @Override
    public Builder getBuilder(final ParElement parent)
    {
        return builder(parent);
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(final AbstractPartInstanceParent parent) {
        // The raw cast is needed to return the concrete builder under the wildcard return type.
        return (AbstractPartInstance.Builder) ParPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(final AbstractPartInstance<?> instance)
    {
        // Only ParPartInstance objects may be bound to a ParPart.
        return (instance instanceof ParPartInstance);
    }

    @Override
    protected Builder createCopyBuilder(final ParElement parent) {
        return builder(parent);
    }

    @Override
    public boolean canAcceptChild(Element child) {
      // Any ParChild is accepted directly; other element types fall back to the superclass rule.
      if (child instanceof ParChild)
          return true;
      return super.canAcceptChild(child);
    }   
}
