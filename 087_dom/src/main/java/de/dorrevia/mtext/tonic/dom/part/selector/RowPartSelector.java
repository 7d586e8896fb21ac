/*
 * Models a part selector placed among row elements: it is itself a row element, a row child and a
 * row-selector child, so selectors can nest inside each other. Creation goes through the Builder,
 * whose createInstance supplies the concrete class; getBuilder, createCopyBuilder and the undo
 * path all obtain builders through builder(). Instances of the part are RowPartInstance objects,
 * built and checked through the two AbstractPart overrides, and visitors are dispatched to
 * row-specific start and end callbacks.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A {@link PartSelector} within the context of a {@link RowElement}.
 *
 */
public class RowPartSelector extends PartSelector<RowElement, RowPartSelectorChild, RowPartSelector> implements RowElement<RowElement, RowPartSelectorChild>, RowChild<RowElement, RowPartSelectorChild> , RowPartSelectorChild<RowElement, RowPartSelectorChild> {

    // -----------------------------------------------------
    // Constructor, builder
    // -----------------------------------------------------

    protected RowPartSelector(RowElement parent) {
        // Protected so that callers go through builder(); the parent may be null, as the undo path
        // shows.
        super(parent);
    }

    public static Builder builder(RowElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends PartSelector.Builder<RowPartSelector, Builder, RowElement> {

        private Builder(RowElement parent) {
            super(parent);
        }

        /**
         * Supplies the concrete RowPartSelector for the shared PartSelector.Builder logic, using
         * the parent passed to builder().
         */
        @Override
        protected RowPartSelector createInstance() {
            return new RowPartSelector(mParent);
        }
    }

    // -----------------------------------------------------
    // Overridden/implemented Element methods
    // -----------------------------------------------------

    @Override
    public Undelete<RowPartSelector> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends PartSelector.PartSelectorUndeleteImpl {

        protected UndeleteImpl(RowPartSelector element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // Uses a null parent because the parent is handed to PartSelectorUndeleteImpl through
            // the constructor instead.
            return builder(null);
        }
    }

    // -----------------------------------------------------
    // Overridden/implemented AbstractPart methods
    // -----------------------------------------------------

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        return RowPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        // Accepts only RowPartInstance, the same family whose builder getInstanceBuilder returns.
        return instance instanceof RowPartInstance;
    }

    @Override
    public boolean canAcceptChild(Element child) {
        // Any RowPartSelectorChild is accepted, including another RowPartSelector, since this
        // class implements that interface.
        if(child instanceof RowPartSelectorChild) {
            return true;
        }

        return false;
    }

    @Override
    public Builder getBuilder(RowElement parent) {
        return builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // Double dispatch: the visitor learns the concrete row selector type through the method it
        // is sent to.
        return visitor.visitRowPartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitRowPartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(RowElement parent) {
        return builder(parent);
    }
}
