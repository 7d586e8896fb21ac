/*
 * The processed form of a RowPart in the instance tree; it adds no state of its own to
 * AbstractPartInstance. Its Builder creates the instance under the given parent, UndeleteImpl
 * rebuilds a removed instance from builder(null), and the visitor methods route to the
 * row-part-instance start and end hooks.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A RowPartInstance is the result of processing a RowPart DOM node.
 */
@SuppressWarnings("deprecation")
public class RowPartInstance extends AbstractPartInstance<RowPartInstance> {

    /**
     * Undo support; the builder is created with a null parent, and the original parent is given to
     * the constructor instead.
     */
    public static final class UndeleteImpl extends AbstractPartInstanceUndeleteImpl<RowPartInstance, Builder> {
        protected UndeleteImpl(RowPartInstance element, Element parent) {
            super(element, parent);
        }
        @Override protected Builder createBuilder() {
            return builder(null);
        }
    }

    public static final class Builder extends AbstractPartInstance.Builder<RowPartInstance,Builder> {

        protected Builder(AbstractPartInstanceParent parent) {
            super(parent);
        }
        @Override protected RowPartInstance createInstance() {
            // The cast narrows the builder's stored parent to the type the constructor takes.
            return new RowPartInstance((AbstractPartInstanceParent) mParent);
        }
    }

    protected RowPartInstance(AbstractPartInstanceParent parent) {
        super(parent);
    }

    /**
     * Double dispatch to the visitor's row-part-instance start hook; endVisit calls the end hook.
     */
    public @Override DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitRowPartInstanceStart(this, userData);
    }

    public @Override DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult result) throws DOMVisitorException {
        return visitor.visitRowPartInstanceEnd(this, result);
    }

    /**
     * Used by RowPart.getInstanceBuilder; a null parent is allowed, as in UndeleteImpl.
     */
    public static Builder builder(AbstractPartInstanceParent parent) {
        return new Builder(parent);
    }

    @Override public Undelete<RowPartInstance> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }
}
