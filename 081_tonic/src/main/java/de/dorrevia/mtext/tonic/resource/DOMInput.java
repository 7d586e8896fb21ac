/*
 * Turns a parsed GWT XML document into the pull-style START_ELEMENT and END_ELEMENT events that
 * the serializer's Input interface expects. A stack of Current cursors mirrors the open elements.
 * next descends into the next child element of the top cursor or, when none is left, pops it and
 * reports its end. Only element children produce events; text, CDATA and comments are read on
 * demand by getElementText. Name, namespace and attribute queries work only right after a
 * START_ELEMENT, while an element's text can still be read after its END_ELEMENT.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;

import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.NoSuchElementException;
import java.util.Stack;

public class DOMInput implements Input {
	
	/**
	 * Cursor over one node's children. mChild is the index of the child last entered, or -1 before
	 * the first.
	 */
	private static class Current {
		private Node mElement;
		private int mChild;
		
		public Current(Node element, int child) {
			this.mElement = element;
			this.mChild = child;
		}

		/**
		 * Skip over all nodes which aren't XML elements
		 */
		private void skipNonElements() {
			// Leaves mChild one below the next element so nextChild's increment lands on it. For
			// children [text, comment, element] and mChild -1, the element is found at 2 and
			// mChild becomes 1. A second call starts at 2 and finds the same element again, so
			// hasNextChild followed by nextChild is consistent. With no element left, mChild
			// becomes the child count.
			NodeList children = mElement.getChildNodes();
			boolean wasElement = false;
			int length = children.getLength();
			for (int i = mChild + 1; i < length; i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					// We're at an element: set mChild to the previous index,
					// so nextChild may increment it correctly
					mChild = i - 1;
					wasElement = true;
					break;
				}
			}
			if (!wasElement) {
				// At the end of nodes, and all remaining nodes were non-element
				// nodes
				mChild = length;
			}
		}
		
		private String getNamespace() {
			return mElement.getNamespaceURI();
		}
		
		private boolean hasNextChild() {
			// Calling this ensures we're at an element
			skipNonElements();
			NodeList childs = mElement.getChildNodes();
			// After skipNonElements, mChild equals the child count exactly when no element child
			// remains.
			return childs.getLength() > mChild;
		}
		
		/**
		 * Precondition: hasNextChild returned true. The new cursor starts at -1, before its own
		 * first child.
		 */
		private Current nextChild() {
			// Calling this ensures we're at an element
			skipNonElements();
			mChild++;
			return new Current(mElement.getChildNodes().item(mChild), -1);
		}
		
		private String getAttributeValue(String attribute) {
			// We only allow attributes on tags
			String result = null;
			if (mElement instanceof Element) {
				result = ((Element) mElement).getAttribute(attribute);
			}
			return result;
		}
		
		/**
		 * Drops any namespace prefix, so "w:body" gives "body".
		 */
		private String getName() {
			String result = mElement.getNodeName();
			int idx = result.indexOf(':');
			if (idx > -1) {
				result = result.substring(idx + 1);
			}
			return result;
		}
		
		/**
		 * Concatenates only direct text and CDATA children. For <a>x<b>y</b>z</a> this gives "xz",
		 * because text inside nested elements is not included.
		 */
		private String getValue() {
			NodeList childs = mElement.getChildNodes();
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < childs.getLength(); i++) {
				Node child = childs.item(i);
				switch (child.getNodeType()) {
				case Node.TEXT_NODE: 
				case Node.CDATA_SECTION_NODE:
					result.append(child.getNodeValue());
					break;
				case Node.COMMENT_NODE:
					// Just skip it 
					break;
				default:
					// Ignore any other node type
				}
			}
			return result.toString();
		}
		
		public int getAttributeCount() {
			return mElement.getAttributes().getLength();
		}
		
		public String getAttributeName(int index) {
			return getAttributeNode(index).getNodeName();
		}

		public String getAttributeValue(int index) {
			return getAttributeNode(index).getNodeValue();
		}
		
		/**
		 * An index outside the attribute list yields null from item, which is turned into
		 * IndexOutOfBoundsException.
		 */
		private Node getAttributeNode(int index) {
			Node result = mElement.getAttributes().item(index);
			if (result == null) {
				throw new IndexOutOfBoundsException();
			}
			return result;
		}
	}
	
	private final Document mDOM;
	
	/**
	 * The top of the stack is always mCurrent while the document is open. Once the root is popped,
	 * both are empty.
	 */
	private final Stack<Current> mCurrentPath = new Stack<Current>();
	
	private Current mCurrent;
	
	/**
	 * Set only when an element starts and cleared at every END_ELEMENT; the attribute and name
	 * queries depend on this.
	 */
	private Current mCurrentAttributes;
	
	private Event mCurrentEvent;

	private boolean mBeforeStart = true;
	
	/**
	 * The element most recently closed, so getElementText still works right after an END_ELEMENT.
	 */
	private Current mLastElementText;
	
	public DOMInput(Document dom) {
		this.mDOM = dom;
	}
	
	@Override
	public Event next() throws NoSuchElementException, SerializationException {
		Event result;
		// The first call always reports the document element, without looking at its children.
		if (mBeforeStart) {
			mCurrent = new Current(mDOM.getDocumentElement(), -1);
			mCurrentAttributes = mCurrent;
			mCurrentPath.push(mCurrent);
			result = Event.START_ELEMENT;
			mBeforeStart = false;
		} else {
			// mCurrent is null once the root element has ended, so further calls fail.
			if (mCurrent == null) {
				throw new NoSuchElementException();
			}
			if (mCurrent.hasNextChild()) {
				// We have a child, so dive in!
				mCurrent = mCurrent.nextChild();
				mCurrentAttributes = mCurrent;
				mCurrentPath.add(mCurrent);
				result = Event.START_ELEMENT;
			} else {
				// Move up the path
				if (mCurrentPath.isEmpty()) {
					throw new NoSuchElementException();
				}
				// Remember the closing element's text source before it leaves the stack.
				mLastElementText = mCurrent;
				mCurrentAttributes = null;
				mCurrentPath.pop();
				// Popping the root empties the stack and sets mCurrent to null, which makes
				// hasNext false.
				mCurrent = mCurrentPath.isEmpty() ? null : mCurrentPath.peek();
				result = Event.END_ELEMENT;
			}
		}
		mCurrentEvent = result;
		return result;
	}
	

	@Override
	public boolean hasNext() throws SerializationException {
		return mBeforeStart || mCurrent != null;
	}

	public Event getEventType() {
		return mCurrentEvent;
	}
	
	@Override
	public String getAttributeValue(String name) throws SerializationException {
		if (mCurrentAttributes == null) {
			throw new SerializationException("Not at element start");
		}
		return mCurrentAttributes.getAttributeValue(name);
	}

	@Override
	public String getElementName() throws SerializationException {
		if (mCurrentAttributes == null) {
			throw new SerializationException("Not at element start");
		}
		return mCurrentAttributes.getName();
	}
	
	public String getNamespace() throws SerializationException {
		if (mCurrentAttributes == null) {
			throw new SerializationException("Not at element start");
		}
		return mCurrentAttributes.getNamespace();
	}
	

	@Override
	public String getElementText() throws SerializationException {
		// At an element start it returns that element's text, after an END_ELEMENT the closed
		// element's text, and before the first next it throws.
		if (mCurrentAttributes != null) {
			return mCurrentAttributes.getValue();
		} else if (mLastElementText != null) {
			return mLastElementText.getValue();
		} else {
			throw new SerializationException("No element text");
		}
	}
	
	public int getAttributeCount() throws SerializationException {
		if (mCurrentAttributes == null) {
			throw new SerializationException("Not at element start");
		}
		return mCurrentAttributes.getAttributeCount();
	}
	
	public String getAttributeName(int index) throws SerializationException {
		if (mCurrentAttributes == null) {
			throw new SerializationException("Not at element start");
		}
		return mCurrentAttributes.getAttributeName(index);
	}
	
	public String getAttributeValue(int index) throws SerializationException {
		if (mCurrentAttributes == null) {
			throw new IllegalStateException("Not at element start");
		} else {
			return mCurrentAttributes.getAttributeValue(index);
		}
	}

	/**
	 * Returns the full node name, including any prefix, unlike getElementName.
	 */
	public String getRootName() {
		return mDOM.getDocumentElement().getNodeName();
	}

	/**
	 * No position is tracked, so the location is always InputLocation.UNKWNON.
	 */
	public InputLocation getLocation() {
		return InputLocation.UNKWNON;
	}
	

}
