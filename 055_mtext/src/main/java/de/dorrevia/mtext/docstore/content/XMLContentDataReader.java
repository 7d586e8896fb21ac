/*
 * Walks an XMLContentData tree with a cursor: readElement moves to a named child or sibling, and
 * readChild steps through the elements inside the current element's Children wrapper.
 * beginChildren pushes the current element and must come before the first readChild. When the
 * children run out, readChild pops back to that element and returns null.
 */
package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.IOException;
import java.util.Stack;
import java.util.UUID;

import org.w3c.dom.Element;

public class XMLContentDataReader extends ContentDataReader {
	
	private Element mCurrentElem;
	Stack<Element> mPreviousElements = new Stack<Element>();
	private boolean mChildrenBegin;

	public XMLContentDataReader(XMLContentData data) {
		super(data);
		mCurrentElem = data.getXMLContent();
	}

	public String readElement(String identifier, boolean nextSibling)
			throws ContentDataReaderException {
		Element element = null;
		if (nextSibling) {
			element = DOMUtils.getSiblingElement(mCurrentElem, identifier);
		} else {
			element = DOMUtils.getChildElement(mCurrentElem, identifier);
		}
		if (element == null) {
			// The exception message is the name of the element that was not found.
			throw new ContentDataReaderException(identifier);
		}
		mCurrentElem = element;
		return readAttributeString(XMLContentData.ATTRIBUTE_NAME);
	}

	public AttributeValue readAttribute(String identifier) {
		// The value always counts as set, so a missing attribute gives a null value, which isEmpty
		// reports as empty.
		return new AttributeValue(readAttributeString(identifier), true);
	}

	public String readAttributeString(String identifier) {
		return DOMUtils.getAttributeValue(mCurrentElem, identifier, null);
	}

	public Integer readExtensionId() {
		// The XML form stores no extension id, so -1 is always returned.
		return -1;
	}

	public String readChild(String identifier)
			throws ContentDataReaderException {
		if (mChildrenBegin) {
			Element elem = DOMUtils.getChildElement(mCurrentElem,
					XMLContentData.ELEM_CHILDREN);
			// A missing Children wrapper leaves the cursor null, so the first readChild pops
			// straight back and returns null.
			mCurrentElem = (elem == null) ? null : DOMUtils
					.getFirstChildElement(elem);
			mChildrenBegin = false;
		} else {
			mCurrentElem = DOMUtils.getNextElement(mCurrentElem);
		}
		if (mCurrentElem == null) {
			mCurrentElem = mPreviousElements.pop();
			return null;
		}
		return readAttributeString(XMLContentData.ATTRIBUTE_NAME);
	}

	public void beginChildren() throws ContentDataReaderException {
		mPreviousElements.push(mCurrentElem);
		mChildrenBegin = true;
	}

	public Boolean readBooleanAttr(String identifier) {
		String val = readAttributeString(identifier);
		// A missing attribute gives null and an empty one gives FALSE; otherwise "true" in any
		// case gives TRUE and anything else gives FALSE.
		return val == null ? null : val.isEmpty() ? Boolean.FALSE : Boolean
				.valueOf(val);
	}

	public UUID getUUIDAttribute(String identifier) {
		String val = readAttributeString(identifier);
		// A malformed non-empty value makes UUID.fromString throw IllegalArgumentException.
		return val == null || val.isEmpty() ? null : UUID.fromString(val);
	}

	@Override
	public void mark() {
		// not needed
	}

	@Override
	public void reset() throws IOException {
		// not needed
	}

}
