/*
 * A placeholder element with no parent or children. Index queries return -1 and getRoot returns
 * null. getParts and skipDynamicPartRefChildren do nothing. Navigation, visiting and traversal
 * throw UnsupportedOperationException.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * An invalid element. Most methods will throw an UnsupportedOperationException if this object is used.
 */
public final class EmptyListElement implements Element
{
	private EmptyListElement()
	{
	}

	public Element getParent()
	{
		throw new UnsupportedOperationException();
	}

	public ElementList getChildren()
	{
		throw new UnsupportedOperationException();
	}

	public DOMVisitorResult accept(DOMVisitor visitor, Map userData)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Passing this element to ElementParentFinder.findParent propagates this exception, as that
	 * method only catches DOMVisitorException.
	 */
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
	{
		throw new UnsupportedOperationException();
	}

	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		throw new UnsupportedOperationException();
	}

	public void traverse(Consumer visitor)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Both index queries report -1, so a caller looking for a child or sibling here finds none
	 * instead of getting an exception.
	 */
	public int getChildElementIndex(Element child)
	{
		return -1;
	}

	public int getSiblingElementIndex(Element child, boolean up)
	{
		return -1;
	}

	/**
	 * Any index, 0 included, is out of bounds because the element has no children.
	 */
	public Element resolveChildElement(int index)
	{
		throw new IndexOutOfBoundsException();
	}

	public Root getRoot()
	{
		return null;
	}

	public void getParts(List parts)
	{
	}

	public void skipDynamicPartRefChildren(DOMVisitor visitor)
	{
	}


}
