/*
 * Part instance for container parts. It forwards visits to the visitor's container instance
 * callbacks, is created through a builder with an AbstractPartInstanceParent, and supports
 * undelete through a builder made without a parent.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class ContainerPartInstance extends AbstractPartInstance<ContainerPartInstance>
{
    protected ContainerPartInstance(AbstractPartInstanceParent parent)
    {
        super(parent);
    }


    /**
     * Double dispatch to the visitor's container instance start callback; its result is returned
     * unchanged.
     */
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
        throws DOMVisitorException
    {
        return visitor.visitContainerPartInstanceStart(this, userData);
    }


    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return visitor.visitContainerPartInstanceEnd(this, currentResult);
    }


    public static ContainerPartInstance.Builder builder(AbstractPartInstanceParent parent)
    {
        return new ContainerPartInstance.Builder(parent);
    }


    /**
     * Final, so createInstance always yields a plain ContainerPartInstance for the given parent.
     */
    public static final class Builder
        extends AbstractPartInstance.Builder<ContainerPartInstance,
                                             ContainerPartInstance.Builder>
    {
        protected Builder(AbstractPartInstanceParent parent)
        {
            super(parent);
        }


        @Override
        protected ContainerPartInstance createInstance()
        {
            return new ContainerPartInstance(mParent);
        }
    }


    /**
     * The undelete captures this instance together with its current parent.
     */
    @Override
    public Undelete<ContainerPartInstance> createUndelete()
    {
        return new ContainerPartInstance.UndeleteImpl(this, getParent());
    }


    public static final class UndeleteImpl
        extends AbstractPartInstanceUndeleteImpl<ContainerPartInstance,
            ContainerPartInstance.Builder>
    {
        protected UndeleteImpl(ContainerPartInstance element,
                               Element parent)
        {
            super(element, parent);
        }


        /**
         * Builds with a null parent; the parent held by the undelete is passed to
         * AbstractPartInstanceUndeleteImpl instead.
         */
        protected ContainerPartInstance.Builder createBuilder()
        {
            return ContainerPartInstance.builder(null);
        }
    }
}
