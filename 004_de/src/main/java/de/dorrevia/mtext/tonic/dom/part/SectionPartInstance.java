/*
 * The processed form of a SectionPart in the instance tree; it adds no state to
 * AbstractPartInstance. Its Builder creates the instance under the given parent, UndeleteImpl
 * rebuilds a removed instance from builder(null), and visiting routes to the section-part-instance
 * start and end hooks of the visitor.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A SectionPartInstance is the result of processing a SectionPart DOM node.
 */
@SuppressWarnings("deprecation")
public class SectionPartInstance extends AbstractPartInstance<SectionPartInstance> {

    /**
     * Undo support; the builder gets a null parent, and the original parent is passed to the
     * constructor instead.
     */
    public static final class UndeleteImpl extends AbstractPartInstanceUndeleteImpl<SectionPartInstance, Builder> {
        protected UndeleteImpl(SectionPartInstance element, Element parent) {
            super(element, parent);
        }
        @Override protected Builder createBuilder() {
            return builder(null);
        }
    }

    public static final class Builder extends AbstractPartInstance.Builder<SectionPartInstance,Builder> {

        protected Builder(AbstractPartInstanceParent parent) {
            super(parent);
        }
        @Override protected SectionPartInstance createInstance() {
            // The cast narrows the builder's stored parent to the type the constructor takes.
            return new SectionPartInstance((AbstractPartInstanceParent) mParent);
        }
    }

    protected SectionPartInstance(AbstractPartInstanceParent parent) {
        super(parent);
    }

    /**
     * Double dispatch to the visitor's section-part-instance start hook; endVisit calls the end
     * hook.
     */
    public @Override DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitSectionPartInstanceStart(this, userData);
    }

    public @Override DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult result) throws DOMVisitorException {
        return visitor.visitSectionPartInstanceEnd(this, result);
    }

    /**
     * Used by SectionPart.getInstanceBuilder; a null parent is allowed, as in UndeleteImpl.
     */
    public static Builder builder(AbstractPartInstanceParent parent) {
        return new Builder(parent);
    }

    @Override public Undelete<SectionPartInstance> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }
}
