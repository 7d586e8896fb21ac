/*
 * Base for plain span items that are not content elements. Each item carries a span item id from
 * its parent, reports itself as a text item, and builds property-change operations addressed by
 * the span's tree position and that id. A visit runs start, then the child items when the object
 * is also a SpanItemParent, then end in a finally block. Visitor exceptions with an
 * ElementException anywhere in their cause chain go to the global handler; all others propagate.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public abstract class AbstractSpanItem implements SpanItem {

    /**
     * Id used to identify a specific text within a span.
     * This id is unique in the scope of its parent span.
     */
    protected int mSpanItemId;

    @Override
    public int getSpanItemId() {
        return mSpanItemId;
    }

    @Override
    public void reparentSpanItem(SpanItemParent parent) {
        if (parent != null) {
            // Only the id is renewed, since no parent reference is stored here; a null parent
            // keeps the old id.
            mSpanItemId = parent.nextSpanItemId();
        }
    }

    @Override
    public boolean isTextItem() {
        return true;
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
            throws DOMVisitorException {
        return visitor.visitSpanItemStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        return visitor.visitSpanItemEnd(this, currentResult);
    }

    protected <T extends SpanItem, V> Operation setSpanItemProperty(Span span, V originalValue,
                                                                    V value,
                                                                    AbstractElement.PropertySetter<T, V>
                                                                            propertySetter) {
        return new SetSpanItemPropertyOperation<>(new TreePosition(span), mSpanItemId, originalValue, value,
                propertySetter);
    }

    @Override
    public DOMVisitorResult accept(DOMVisitor visitor, Map userData) throws DOMVisitorException {

        DOMVisitorResult visitResult = DOMVisitorResult.CONTINUE;

        try {
            visitResult = startVisit(visitor, userData);

            // The finally block still runs endVisit, but the ABORT evaluated here is what the
            // method returns.
            if(DOMVisitorResult.ABORT.equals(visitResult)) {
                return DOMVisitorResult.ABORT;
            }

            // the result of visiting the items is not passed on to endVisit
            visitItems(visitor, userData);

        } catch(DOMVisitorException e){
            handleDOMVisitorException(e);

        } finally {
            // This runs on every path, including when an exception is rethrown; outside the ABORT
            // case, the method returns endVisit's result.
            visitResult = endVisit(visitor, visitResult);
        }

        return visitResult;
    }

    protected DOMVisitorResult visitItems(DOMVisitor visitor, Map userData)
            throws DOMVisitorException {
        DOMVisitorResult visitResult = DOMVisitorResult.CONTINUE;

        // Only objects that are also a SpanItemParent have children; for all others CONTINUE is
        // returned at once.
        if (this instanceof SpanItemParent) {
            for (SpanItem spanItem : ((SpanItemParent) this).getItems()) {
                if (spanItem instanceof ContentElement) {
                    ContentElement element = (ContentElement) spanItem;
                    visitResult = element.accept(visitor, userData);

                } else if (spanItem instanceof SpanItem) {
                    visitResult = spanItem.accept(visitor, userData);
                }

                // ABORT stops the loop and propagates upward. SKIP_SIBLINGS stops the remaining
                // siblings but reports CONTINUE, so the caller keeps going. For children returning
                // CONTINUE, SKIP_SIBLINGS, CONTINUE, only the first two are visited and CONTINUE
                // is returned.
                if (visitResult.equals(DOMVisitorResult.ABORT)) {
                    return visitResult;

                } else if (visitResult.equals(DOMVisitorResult.SKIP_SIBLINGS)) {
                    return DOMVisitorResult.CONTINUE;
                }
            }


        }

        return visitResult;
    }

    protected void handleDOMVisitorException(DOMVisitorException e) throws DOMVisitorException {
        Throwable t = e;
        // The walk starts at e itself. The first ElementException found sends the original e to
        // the global handler and swallows it; otherwise e is rethrown unchanged.
        while (t != null) {
            if (t instanceof ElementException) {
                DOMVisitorException.globalHandler(e);
                return;
            }

            t = t.getCause();
        }

        throw e;
    }

    public abstract Span.SpanItemBuilder getBulder(SpanItemParent parent);

}
