/*
 * The instance type that ContainerPart creates and accepts. It is built through its Builder under
 * an AbstractPartInstanceParent, dispatches visitors to the container-part-instance callbacks, and
 * is restored by an UndeleteImpl that starts from a builder with no parent.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * An instance of a {@link ContainerPart}.
 */
public class ContainerPartInstance extends AbstractPartInstance<ContainerPartInstance> {

    public static final class Builder extends AbstractPartInstance.Builder<ContainerPartInstance, Builder> {

        protected Builder(AbstractPartInstanceParent parent) {
            super(parent);
        }

        @Override
        protected ContainerPartInstance createInstance() {
            // mParent is held by the base builder, so it is cast back to the instance parent type.
            return new ContainerPartInstance((AbstractPartInstanceParent) mParent);
        }
    }

    public static Builder builder(AbstractPartInstanceParent parent) {
        return new Builder(parent);
    }

    protected ContainerPartInstance(AbstractPartInstanceParent parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitContainerPartInstanceStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitContainerPartInstanceEnd(this, currentResult);
    }

    @Override
    public Undelete<ContainerPartInstance> createUndelete() {
        // The current parent is captured with the instance so that it can be restored later.
        return new UndeleteImpl(this, getParent());
    }

    public static final class UndeleteImpl
        extends AbstractPartInstance.AbstractPartInstanceUndeleteImpl<ContainerPartInstance, Builder> {

        protected UndeleteImpl(ContainerPartInstance element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // A builder with no parent; the parent is held by the undelete.
            return ContainerPartInstance.builder(null);
        }
    }

}
