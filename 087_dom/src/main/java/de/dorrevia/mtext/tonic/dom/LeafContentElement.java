/*
 * Serves as the end point of a content element tree: a leaf has no children, so its child queries
 * report an empty list, a count of 0 or an index of -1. Every operation that would add, remove,
 * delete or insert a child throws UnsupportedOperationException. Visiting a leaf runs only the
 * start and end hooks, with nothing nested between them.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.EmptyElementList;
import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * Implements ContentElement as endpoint of the content element tree.
 */
public abstract class LeafContentElement<P extends Element, E extends ContentElement, S extends Style<E>, PC extends ContentElement>
        extends ContentElement<P, EmptyListElement, E, S, PC> {

    protected LeafContentElement(P parent) {
        super(parent);
    }

    /**
     * Callers that iterate children get an empty list here, not null.
     */
    @Override
    public ElementList<EmptyListElement> getChildren() {
        // no children element in this implementation
        return EmptyElementList.getInstance();
    }

    /**
     * Every structural mutator below throws, so code that edits the tree must check
     * getChildCount() first.
     */
    @Override
    protected void addChild(EmptyListElement child) {
        // no support in this implementation
        throw new UnsupportedOperationException();
    }

    @Override
    protected void addChild(EmptyListElement child, int index) {
        // no support in this implementation
        throw new UnsupportedOperationException();
    }

    @Override
    protected EmptyListElement removeChild(int childIndex) {
        // no support in this implementation
        throw new UnsupportedOperationException();
    }

    @Override
    protected Operation deleteChild(EmptyListElement child) {
        // no support in this implementation
        throw new UnsupportedOperationException();
    }

    @Override
    protected Operation deleteChild(TreePosition position, EmptyListElement child) {
        // no support in this implementation
        throw new UnsupportedOperationException();
    }

    @Override
    protected Operation insertChild(int index, EmptyListElement child) {
        // no support in this implementation
        throw new UnsupportedOperationException();
    }

    @Override
    protected Operation insertChild(TreePosition position, EmptyListElement child) {
        // no support in this implementation
        throw new UnsupportedOperationException();
    }

    @Override
    public int getChildCount() {
        // Stays consistent with getChildren(), which is always empty.
        return 0;
    }

    @Override
    public DOMVisitorResult accept(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // CONTINUE is what reaches endVisit if startVisit throws before result is assigned.
        DOMVisitorResult result = DOMVisitorResult.CONTINUE;
        try {
            result = startVisit(visitor, userData);
            if (DOMVisitorResult.ABORT.equals(result)) {
                // The finally block still calls endVisit with ABORT, but this return value is
                // already fixed, so whatever endVisit returns is discarded and ABORT is returned.
                return DOMVisitorResult.ABORT;
            }
        }
        catch (DOMVisitorException exc) {
            // The exception is absorbed here, so the visit proceeds to endVisit with CONTINUE
            // instead of propagating.
            handleDOMVisitorException(exc);
        }
        finally {
            // Runs on every exit from the try, so each startVisit is paired with an endVisit; on
            // the normal path its return becomes the result.
            result = endVisit(visitor, result);
        }
        return result;
    }

    /**
     * Returns -1 for any argument, including null, since no element can be a child of a leaf.
     */
    @Override
    public int getChildElementIndex(Element child) {
        // leaf elements have no children
        return -1;
    }

    /**
     * Every index is out of range for a leaf, 0 included.
     */
    @Override
    public Element resolveChildElement(int index) {
        // leaf elements have no children
        throw new IndexOutOfBoundsException();
    }
}
