/*
 * Builds an XMLContentData tree with a cursor node: writeElement appends a named child or sibling
 * and stores the identifier in its name attribute. beginChildren pushes the current node, and
 * endChildren pops back to it. Attributes always go onto the current node.
 */
package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.util.Stack;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLContentDataWriter extends ContentDataWriter {
	private Node mCurrent;
	Stack<Node> mPreviousElements = new Stack<Node>();
	private boolean mChildrenBegin;

	public XMLContentDataWriter(XMLContentData data) {
		super(data);
		mCurrent = data.getXMLContent();
	}

	public void writeElement(String identifier, String name, boolean nextSibling)
			throws ContentDataOutputException {
		if (nextSibling) {
			mCurrent = DOMUtils.createElement(mCurrent.getParentNode(),
					identifier);
		} else {
			mCurrent = DOMUtils.createElement(mCurrent, identifier);
		}
		writeAttribute(XMLContentData.ATTRIBUTE_NAME, name);
	}

	public void writeChild(String identifier, String name)
			throws ContentDataOutputException {
		if (mChildrenBegin) {
			mCurrent = DOMUtils
					.createElement(mCurrent, XMLContentData.ELEM_CHILDREN);
		}
		// After beginChildren the first call creates the Children wrapper and nests the element in
		// it. Later calls, for example the second and third, pass nextSibling true and add
		// siblings inside that wrapper.
		writeElement(identifier, name, !mChildrenBegin);
		mChildrenBegin = false;
	}

	public void writeAttribute(String name, String value)
			throws ContentDataOutputException {
		((Element) mCurrent).setAttribute(name, value);
	}

	public void writeBooleanAttribute(String identifier, boolean val)
			throws ContentDataOutputException {
		writeAttribute(identifier, Boolean.toString(val));
	}

	public void writeExtensionId(Integer extensionId)
			throws ContentDataOutputException {
		// not written to XML
	}

	public void beginChildren() throws ContentDataOutputException {
		mPreviousElements.push(mCurrent);
		mChildrenBegin = true;
	}

	public void endChildren() throws ContentDataOutputException {
		// Returns the cursor to the node pushed by beginChildren, so the next element is written
		// relative to the parent.
		mCurrent = mPreviousElements.pop();
		mChildrenBegin = false;
	}

	public void writeUUIDAttribute(String attributeName, UUID uuid)
			throws ContentDataOutputException {
		// uuid must not be null, because toString is called on it.
		writeAttribute(attributeName, uuid.toString());
	}

	public void close() throws ContentDataOutputException {
		// not needed
	}

}
