package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.ExtensionAware;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Interface for all DOM elements.
 */
public interface Element<P extends Element, C extends Element> extends ExtensionAware {
    P getParent();

    /**
     * @return the list of the children elements of this element.
     */
    ElementList<C> getChildren();

    int getChildElementIndex(Element child);

    /**
     * Returns the index of the relevant sibling of the specified child element.
     *
     * @param child   the start sibling.
     * @param forward <tt>true</tt> to return the first following (right) sibling, <tt>false</tt> for the first
     *                previous (left) element.
     * @return the index of the relevant left or right sibling or <tt>-1</tt> if the
     * relevant sibling doesn't exist.
     */
    int getSiblingElementIndex(Element child, boolean forward);

    Element resolveChildElement(int childElementIndex);

    /**
     * "Visitor" pattern implementation.
     *
     * @param visitor the visitor to be notified.
     * @param context (optional) the context object to be passed to the visitor.
     * @return the result of the visitor call.
     * @throws DOMVisitorException
     *          if the <tt>visitor</tt> method throws an exception (to stop the processing).
     */
    DOMVisitorResult accept(DOMVisitor visitor, Map context) throws DOMVisitorException;

    DOMVisitorResult startVisit(DOMVisitor visitor, Map context) throws DOMVisitorException;

    DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult prevVisitorResult) throws DOMVisitorException;

    /**
     * Calls the specified consumer <tt>consumer</tt> for all elements of this element recursively (including this
     * element itself).
     *
     * @param consumer the consumer which will be called for all elements.
     */
    void traverse(Consumer consumer);

    /**
     * @return the root containing this element.
     */
    Root getRoot();

    /**
     * Collects all of the parts in the subtree of this element.
     * @param parts list to which the parts are added
     */
    void getParts(List<AbstractPart> parts);

    /**
     * Tells the visitor that dynamic part ref children should not be visited.
     *
     * @param visitor the visitor to notify about the subtrees to be skipped.
     */
    void skipDynamicPartRefChildren(DOMVisitor visitor);

    /**
     * Returns true if this element is empty after deletions in <tt>deleted</tt> was done,
     * i.e. all of its children are contained in the set <tt>deleted</tt>.
     *
     * @param deleted the set of the deleted elements.
     * @return true iff after the deletions in the set this element is empty.
     */
    default boolean isEmptyAfterDeletions(Set<Element> deleted) {
        // Membership is checked with the set's contains, so equality follows the set's
        // implementation.
        ElementList<C> children = getChildren();
        for (C kid : children) {
            // One surviving child is enough to make this element non-empty.
            if (!deleted.contains(kid)) {
                return false;
            }
        }
        // Also true for an element without any children.
        return true;
    }
}
