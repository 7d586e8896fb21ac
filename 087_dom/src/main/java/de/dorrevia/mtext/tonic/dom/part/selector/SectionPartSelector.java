/*
 * Models a part selector placed among section elements; besides being a section element, section
 * child and section-selector child, it implements ContainerParent and AttachmentSectionChild, so
 * it fits more parent and child slots than the row or table selectors. The nested Builder supplies
 * the concrete class, and every route to a new object, whether builder(), getBuilder,
 * createCopyBuilder or the undo path, goes through builder(). Part instances are
 * SectionPartInstance objects, and visitors receive section-specific start and end calls.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.AttachmentSectionChild;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A {@link PartSelector} within the context of a {@link SectionElement}.
 *
 */
public class SectionPartSelector extends PartSelector<SectionElement, SectionPartSelectorChild, SectionPartSelector> implements SectionElement<SectionElement, SectionPartSelectorChild>, SectionChild<SectionElement, SectionPartSelectorChild>, ContainerParent<SectionElement, SectionPartSelectorChild>, AttachmentSectionChild<SectionElement, SectionPartSelectorChild> , SectionPartSelectorChild<SectionElement, SectionPartSelectorChild> {

    // -----------------------------------------------------
    // Constructor, builder
    // -----------------------------------------------------

    protected SectionPartSelector(SectionElement parent) {
        // Protected, so new objects come from the Builder; the parent may be null, as the undo
        // builder shows.
        super(parent);
    }

    public static Builder builder(SectionElement parent) {
        return new Builder(parent);
    }

    public static class Builder extends PartSelector.Builder<SectionPartSelector, Builder, SectionElement> {

        private Builder(SectionElement parent) {
            super(parent);
        }

        @Override
        protected SectionPartSelector createInstance() {
            // Hook for the shared PartSelector.Builder logic; mParent is whatever parent builder()
            // received.
            return new SectionPartSelector(mParent);
        }
    }

    // -----------------------------------------------------
    // Overridden/implemented Element methods
    // -----------------------------------------------------

    @Override
    public Undelete<SectionPartSelector> createUndelete() {
        // Captures this selector together with its current parent.
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends PartSelector.PartSelectorUndeleteImpl {

        protected UndeleteImpl(SectionPartSelector element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // A null parent is enough here because the parent reaches PartSelectorUndeleteImpl
            // through the constructor.
            return builder(null);
        }
    }

    // -----------------------------------------------------
    // Overridden/implemented AbstractPart methods
    // -----------------------------------------------------

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        // Instances of this part are built by SectionPartInstance's builder under the given
        // instance parent.
        return SectionPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        // Must agree with getInstanceBuilder: only SectionPartInstance passes.
        return instance instanceof SectionPartInstance;
    }

    @Override
    public boolean canAcceptChild(Element child) {
        // Any SectionPartSelectorChild is allowed, which includes nested SectionPartSelector
        // objects because this class implements that interface.
        if(child instanceof SectionPartSelectorChild) {
            return true;
        }

        return false;
    }

    @Override
    public Builder getBuilder(SectionElement parent) {
        return builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitSectionPartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        // The end callback receives the result produced so far by the visit, rather than the user
        // data map given to startVisit.
        return visitor.visitSectionPartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(SectionElement parent) {
        return builder(parent);
    }
}
