/*
 * A part selector that may sit inside a container element and accepts only
 * ContainerPartSelectorChild children. It binds the generic PartSelector to container-specific
 * pieces: its own Builder, ContainerPartInstance as the instance type, and the container callbacks
 * of DOMVisitor. New selectors, copies and undelete records are all built through builder(parent),
 * whose createInstance calls the protected constructor.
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
        implements ContainerElement<ContainerElement, ContainerPartSelectorChild>,
        ContainerChild<ContainerElement, ContainerPartSelectorChild>,
        ContainerParent<ContainerElement, ContainerPartSelectorChild>,
        ContainerPartSelectorChild<ContainerElement, ContainerPartSelectorChild> {
    /**
     * Can only be obtained through builder(parent); createInstance casts the stored parent to
     * ContainerElement before handing it to the constructor.
     */
    public static class Builder extends PartSelector.Builder<ContainerPartSelector, Builder, ContainerElement> {
        private Builder(ContainerElement parent) {
            super(parent);
        }

        @Override
        protected ContainerPartSelector createInstance() {
            return new ContainerPartSelector((ContainerElement) mParent);
        }
    }

    /**
     * Keeps the selector and its parent; restoring starts from a builder with no parent, and the
     * inherited initializeBuilder copies constraint, title, optional flag and selector default
     * into it.
     */
    private static class UndeleteImpl extends PartSelectorUndeleteImpl {
        protected UndeleteImpl(ContainerPartSelector element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            return ContainerPartSelector.builder(null);
        }
    }

    protected ContainerPartSelector(ContainerElement parent) {
        super(parent);
    }

    public static Builder builder(ContainerElement parent) {
        return new Builder(parent);
    }

    @Override
    public Undelete<ContainerPartSelector> createUndelete() {
        // The parent is read here, when the undelete record is created, and stored with the
        // element.
        return new UndeleteImpl(this, getParent());
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        // Instances made for this selector are ContainerPartInstance objects, which is the same
        // type isValidInstanceType accepts.
        return ContainerPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        // A null instance fails instanceof and so is reported as invalid.
        return instance instanceof ContainerPartInstance;
    }

    @Override
    public Builder getBuilder(ContainerElement parent) {
        return builder(parent);
    }

    @Override
    public boolean canAcceptChild(Element child) {
        // Nested selectors and other children qualify only through the ContainerPartSelectorChild
        // interface; null is rejected by the same instanceof test.
        if (child instanceof ContainerPartSelectorChild) {
            return true;
        }
        return false;
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // Double dispatch: the visitor gets the concrete container selector type, so it needs no
        // instanceof checks of its own.
        return visitor.visitContainerPartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitContainerPartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(ContainerElement parent) {
        // Copies use the ordinary builder; PartSelector.Builder.copyFrom then fills in the
        // selector fields.
        return builder(parent);
    }
}
