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
 * An ordered n-ary tree.
 * 
 * @param <P>
 *            The parent type.
 * @param <C>
 *            The child element type.
 */
public interface Element<P extends Element, C extends Element> extends
		ExtensionAware {

	/**
	 * Returns the parent of this element.
	 */
	P getParent();

	/**
	 * Returns the children of this element ordered from first to last.
	 */
	ElementList<C> getChildren();

	/**
	 * Returns the index of the given child.
	 */
	int getChildElementIndex(Element<?, ?> child);

	/**
	 * Returns the index of a given sibling, either preceding or following this
	 * element depending on the given flag.
	 */
	int getSiblingElementIndex(Element<?, ?> sibling, boolean following);

	/**
	 * Returns the child at the given index.
	 */
	Element resolveChildElement(int index);

	/**
	 * Accept method of the visitor pattern. Dispatches to the given
	 * {@link DOMVisitor}'s start and end visit methods, the latter optionally
	 * dependent on the result of the former.
	 */
	DOMVisitorResult accept(DOMVisitor visitor, Map userData)
			throws DOMVisitorException;

	/**
	 * Calls back to the visitor at the start of the visit of this element.
	 * 
	 * @return The result of the corresponding DOMVisitor method call.
	 */
	DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
			throws DOMVisitorException;

	/**
	 * Calls back to the visitor at the end of the visit of this element.
	 * 
	 * @return The result of the corresponding DOMVisitor method call.
	 */
	DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult startResult)
			throws DOMVisitorException;

	/**
	 * Applies the given operation to each child and repeats finally for all
	 * descendants recursively.
	 */
	void traverse(Consumer consumer);

	/**
	 * Skips the children of dynamic part references for the given visitor.
	 * 
	 * @param visitor
	 *            The visitor in context.
	 */
	void skipDynamicPartRefChildren(DOMVisitor visitor);

	/**
	 * Returns the related DOM.
	 */
	Root getRoot();

	void getParts(List<AbstractPart> parts);

	/**
	 * True when every child is in the deleted set; an element with no children is always
	 * considered empty.
	 */
	default boolean isEmptyAfterDeletions(Set<Element> deleted) {
		ElementList<C> children = getChildren();
		for (C kid : children) {
			// The first child missing from the set ends the check; lookup follows the set's equals
			// and hashCode.
			if (!deleted.contains(kid)) {
				return false;
			}
		}
		// Reached only if no child survived, including when there are no children at all.
		return true;
	}
}
