/*
 * A part selector that lives inside paragraph content and holds only ParPartSelectorChild
 * children. It supplies the paragraph variants of the PartSelector hooks: a Builder casting its
 * parent to ParElement, ParPartInstance as the instance type, and the paragraph visitor callbacks.
 * Every way of making one, whether new, copy or undelete, goes through builder(parent).
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class ParPartSelector extends PartSelector<ParElement, ParPartSelectorChild, ParPartSelector>
        implements ParElement<ParElement, ParPartSelectorChild>, ParChild<ParElement, ParPartSelectorChild>,
        ParPartSelectorChild<ParElement, ParPartSelectorChild> {
    /**
     * Reached only via ParPartSelector.builder; createInstance casts mParent to ParElement for the
     * constructor.
     */
    public static class Builder extends PartSelector.Builder<ParPartSelector, Builder, ParElement> {
        private Builder(ParElement parent) {
            super(parent);
        }

        @Override
        protected ParPartSelector createInstance() {
            return new ParPartSelector((ParElement) mParent);
        }
    }

    /**
     * Rebuilds from a parentless builder, with the selector properties copied in by the inherited
     * initializeBuilder.
     */
    private static class UndeleteImpl extends PartSelectorUndeleteImpl {
        protected UndeleteImpl(ParPartSelector element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            return ParPartSelector.builder(null);
        }
    }

    @Override
    public Undelete<ParPartSelector> createUndelete() {
        // Captures the selector together with its current parent.
        return new UndeleteImpl(this, getParent());
    }

    protected ParPartSelector(ParElement parent) {
        super(parent);
    }

    public static Builder builder(ParElement parent) {
        return new Builder(parent);
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance,? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        // Instances of paragraph selectors are ParPartInstance, matching isValidInstanceType.
        return ParPartInstance.builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        // Null or any other instance type returns false.
        return instance instanceof ParPartInstance;
    }

    @Override
    public boolean canAcceptChild(Element child) {
        // Accepts only ParPartSelectorChild; null fails instanceof and is refused.
        if (child instanceof ParPartSelectorChild) {
            return true;
        }
        return false;
    }

    @Override
    public Builder getBuilder(ParElement parent) {
        return builder(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // Double dispatch to the paragraph-specific visitor callback.
        return visitor.visitParPartSelectorStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitParPartSelectorEnd(this, currentResult);
    }

    @Override
    protected Builder createCopyBuilder(ParElement parent) {
        // Copies start from a normal builder and get their fields from copyFrom.
        return builder(parent);
    }
}
