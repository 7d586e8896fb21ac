/*
 * Holds ContainerPartSelectorChild elements under a ContainerElement parent and produces
 * ContainerPartInstance objects as its instances. Construction goes through the nested Builder,
 * whose createInstance hands the builder's stored parent to the protected constructor. Copying
 * (createCopyBuilder), getBuilder and undelete all reuse that same builder type; the undelete
 * builder starts with a null parent. Visitors reach the selector through the container-specific
 * start and end callbacks. Title, constraint, optional flag and permission checks all come from
 * PartSelector.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class ContainerPartSelector extends PartSelector<ContainerElement, ContainerPartSelectorChild, ContainerPartSelector>
        implements ContainerElement<ContainerElement, ContainerPartSelectorChild>, ContainerChild<ContainerElement, ContainerPartSelectorChild>,
        ContainerParent<ContainerElement, ContainerPartSelectorChild>,
        ContainerPartSelectorChild<ContainerElement, ContainerPartSelectorChild>
{
    /**
     * Constructor
     *
     * @param parent     the parent element
     */
    protected ContainerPartSelector(ContainerElement parent) {
        super(parent);
    }

    /**
     * The parent is kept by the builder and only reaches the selector when createInstance runs.
     */
    public static Builder builder(ContainerElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends PartSelector.Builder<ContainerPartSelector, Builder, ContainerElement> {
        private Builder(ContainerElement parent) {
            super(parent);
        }

        @Override
        protected ContainerPartSelector createInstance() {
            return new ContainerPartSelector(mParent);
        }
    }

    @Override
    public Undelete<ContainerPartSelector> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Its builder is created with a null parent. The parent captured in createUndelete is passed
     * to the base class instead.
     */
    private static class UndeleteImpl extends PartSelector.PartSelectorUndeleteImpl {
        protected UndeleteImpl(ContainerPartSelector element, Element parent) {
            super(element, parent);
        }

        protected Builder createBuilder() {
            return builder(null);
        }
    }

    /**
     * This must match isValidInstanceType below: the builder returned here creates
     * ContainerPartInstance, the only type that check accepts.
     */
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        return ContainerPartInstance.builder(parent);
    }

    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
    	return instance instanceof ContainerPartInstance;
    }    
    
    @Override
    public boolean canAcceptChild(Element child) {
        // Any ContainerPartSelectorChild is accepted, including another ContainerPartSelector,
        // because this class implements that interface itself.
        if (child instanceof ContainerPartSelectorChild) {
            return true;
        }
        return false;
    }

    @Override
    public Builder getBuilder(ContainerElement parent) {
        return builder(parent);
    }

    /**
     * The start callback receives the caller's user data map; the end callback below receives the
     * current result unchanged.
     */
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitContainerPartSelectorStart(this, userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitContainerPartSelectorEnd(this, currentResult);
    }

    /**
     * Copies use the same builder as getBuilder, attached to the given parent.
     */
    @Override
    protected Builder createCopyBuilder(ContainerElement parent) {
        return builder(parent);
    }
}
