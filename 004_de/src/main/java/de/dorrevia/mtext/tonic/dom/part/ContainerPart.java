/*
 * A Part for containers: it can itself be a container element, a container child and a container
 * parent, and it accepts container children. It dispatches visitors to the container-part
 * callbacks and creates and accepts only ContainerPartInstance objects as its instances. Builders
 * come only from builder(parent). An undelete starts from a builder with no parent, together with
 * the parent captured at the moment the undelete was created. The representation factory is
 * registered under the key below when the class is initialised.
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

/**
 * The implementation of a part to be used with containers
 */
public class ContainerPart extends Part<ContainerElement, ContainerChild, ContainerPart>
    implements ContainerElement<ContainerElement, ContainerChild>,
    ContainerChild<ContainerElement, ContainerChild>,
    ContainerParent<ContainerElement, ContainerChild>,
    ContainerPartSelectorChild<ContainerElement, ContainerChild> {

    /**
     * Representation key under which the static block registers this class.
     */
    public static final Resource.RepresentationKey<ContainerPart> CONTAINER_PART =
        new Resource.RepresentationKey<ContainerPart>("container_part");

    static {
        // Runs once, when ContainerPart is first initialised.
        registerRepresentationFactory(ContainerPart.class, CONTAINER_PART);
    }

    /**
     * The builder of the part
     */
    public static class Builder extends Part.Builder<ContainerPart, Builder, ContainerElement> {

        /**
         * Private, so builder(parent) and the methods that delegate to it are the only way to get
         * a Builder.
         */
        private Builder(ContainerElement parent) {
            super(parent);
        }

        @Override
        protected ContainerPart createInstance() {
            // mParent is held by the base builder, so it is cast back to a container element here.
            return new ContainerPart((ContainerElement) mParent);
        }
    }

    public static Builder builder(ContainerElement parent) {
        return new Builder(parent);
    }

    protected ContainerPart(ContainerElement parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitContainerPartStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitContainerPartEnd(this, currentResult);
    }

    @Override
    public Undelete createUndelete() {
        // Captures the parent at the time the undelete is created, alongside this part.
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends Part.PartUndeleteImpl {

        protected UndeleteImpl(ContainerPart element, Element parent) {
            super(element, parent);
        }

        @Override
        protected ContainerPart.Builder createBuilder() {
            // Starts from a builder with no parent; the captured parent is held separately by the
            // undelete.
            return ContainerPart.builder(null);
        }
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder>
        getInstanceBuilder(AbstractPartInstanceParent parent) {
        // Instances of this part are always built as ContainerPartInstance.
        return ContainerPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        // Matches the type made by getInstanceBuilder, so any other instance type is rejected.
        return instance instanceof ContainerPartInstance;
    }

    @Override
    public Builder getBuilder(ContainerElement parent) {
        return builder(parent);
    }

    @Override
    protected Builder createCopyBuilder(ContainerElement parent) {
        // A copy uses the same kind of builder as a new part, tied to the given parent.
        return builder(parent);
    }

    @Override
    public boolean canAcceptChild(Element child) {
        // the restriction to {@link ContainerChild} can not be declared together with {@link PartParent} in the
        // generic declaration of this class, but we can enforce it here
        if (child instanceof ContainerChild) {
            // Any ContainerChild is accepted here; other elements fall through to the rule in
            // Part.
            return true;
        }
        return super.canAcceptChild(child);
    }
}
