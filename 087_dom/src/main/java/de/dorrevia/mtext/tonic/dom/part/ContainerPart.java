/*
 * Defines the container kind of part, which can be a child and a parent of container elements. It
 * registers its representation key with Part when the class loads. It supplies the builders,
 * visitor callbacks and undelete support that Part expects. Its instances are
 * ContainerPartInstance objects, built through getInstanceBuilder and checked by
 * isValidInstanceType.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.Map;

public class ContainerPart extends Part<ContainerElement, ContainerChild, ContainerPart>
    implements ContainerElement<ContainerElement, ContainerChild>,
               ContainerChild<ContainerElement, ContainerChild>,
               ContainerParent<ContainerElement, ContainerChild>,
               ContainerPartSelectorChild<ContainerElement, ContainerChild>
{
    /**
     * Key under which Part finds this class's representation; it is assigned in the static block
     * below.
     */
    public static final Resource.RepresentationKey<ContainerPart> CONTAINER_PART;

    /**
     * Runs when the class loads, so the registration with Part exists only after ContainerPart has
     * been loaded.
     */
    static
    {
        // static id part
        CONTAINER_PART = new Resource.RepresentationKey<ContainerPart>("container_part");

        // registry
        Part.registerRepresentationFactory(ContainerPart.class, CONTAINER_PART);
    }


    /**
     * Instances are normally made through builder; the undelete builder passes a null parent.
     */
    protected ContainerPart(ContainerElement parent)
    {
        super(parent);
    }


    /**
     * Double dispatch: passes this part to the visitor's container part start callback and returns
     * its result unchanged.
     */
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
        throws DOMVisitorException
    {
        return visitor.visitContainerPartStart(this, userData);
    }


    /**
     * Closes the visit opened by startVisit and passes along the result gathered so far.
     */
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return visitor.visitContainerPartEnd(this, currentResult);
    }


    public static ContainerPart.Builder builder(ContainerElement parent)
    {
        return new ContainerPart.Builder(parent);
    }


    /**
     * Only createInstance is specific to this builder; the private constructor means builders come
     * from builder or getBuilder.
     */
    public static class Builder
        extends Part.Builder<ContainerPart, ContainerPart.Builder,
                             ContainerElement>
    {
        private Builder(ContainerElement parent)
        {
            super(parent);
        }


        @Override
        protected ContainerPart createInstance()
        {
            return new ContainerPart(mParent);
        }
    }


    /**
     * The undelete captures this part together with its current parent.
     */
    @Override
    public Undelete createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }


    private static class UndeleteImpl extends Part.PartUndeleteImpl<ContainerPart, ContainerPart.Builder>
    {
        protected UndeleteImpl(ContainerPart element, Element parent)
        {
            super(element, parent);
        }


        /**
         * Builds with a null parent; the parent given to the constructor goes to PartUndeleteImpl
         * instead.
         */
        protected ContainerPart.Builder createBuilder()
        {
            return ContainerPart.builder(null);
        }
    }


    /**
     * Pairs this part with ContainerPartInstance, which matches the check in isValidInstanceType.
     */
    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends
        AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent)
    {
        return ContainerPartInstance.builder(parent);
    }


    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance)
    {
        return instance instanceof ContainerPartInstance;
    }


    @Override
    public ContainerPart.Builder getBuilder(ContainerElement parent)
    {
        return builder(parent);
    }


    /**
     * Copies are made with the same builder as new parts.
     */
    protected ContainerPart.Builder createCopyBuilder(ContainerElement parent)
    {
        return builder(parent);
    }


    /**
     * Any ContainerChild is accepted outright; other elements fall back to Part's rule.
     */
    @Override
    public boolean canAcceptChild(Element child)
    {
        if(child instanceof ContainerChild)
        {
            return true;
        }
        return super.canAcceptChild(child);
    }
}
