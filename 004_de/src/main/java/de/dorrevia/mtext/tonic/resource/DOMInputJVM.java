/*
 * Turns a parsed DOM document into a pull-style stream of START_ELEMENT and END_ELEMENT events
 * over element nodes only, skipping text, comments and other node kinds while traversing. A stack
 * of Current cursors holds the open elements from the root down, and each cursor remembers which
 * child of its node was handed out last. next() either descends into the next element child or
 * closes the current element and resumes with its parent. The query methods read from the element
 * just started, and getElementText() also from the one just closed. Nothing is positioned until
 * the first next() call, so queries before it fail.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.NoSuchElementException;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMInputJVM implements Input {
    private final Document mDOM;
    /**
     * Open elements with the root at the bottom and mCurrent on top; it becomes empty after the
     * root's END_ELEMENT.
     */
    private final Stack<Current> mCurrentPath = new Stack<Current>();
    /**
     * Element whose children are walked next; it is null once the root has closed, which is what
     * hasNext() tests.
     */
    private Current mCurrent;
    /**
     * Set on each START_ELEMENT and cleared on END_ELEMENT, so name, namespace and attribute
     * queries throw SerializationException after an end event.
     */
    private Current mCurrentAttributes;
    private Event mCurrentEvent;
    private boolean mBeforeStart = true;
    /**
     * Element closed by the latest END_ELEMENT, so getElementText() still answers right after an
     * end event.
     */
    private Current mLastElementText;

    /**
     * Cursor over one node's child list: mChild is the index of the last child handed out, -1
     * before the first, or the list length once no element child remains.
     */
    private static class Current {
        private Node mElement;
        private int mChild;

        public Current(Node element, int child) {
            mElement = element;
            mChild = child;
        }

        /**
         * Moves mChild to just before the next element child, or to the list length if there is
         * none. Example: children [text, element, text] with mChild -1 find the element at 1 and
         * set mChild to 0; once it is taken (mChild 1), the next scan finds nothing and sets
         * mChild to 3.
         */
        private void skipNonElements() {
            NodeList childNodes = mElement.getChildNodes();
            boolean found = false;
            for (int i = mChild + 1, length = childNodes.getLength(); i < length; i++) {
                Node item = childNodes.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    // Formally, this has to be the set mChild = i. But as a side effect it makes
                    // code easier using surrounding checks as the next changing method will be
                    // hasNextChild or nextChild() which then does a mChild++. Thus set to i - 1
                    mChild = i - 1;
                    found = true;
                    break;
                }
            }
            if (found == false) {
                mChild = childNodes.getLength();
            }
        }

        private String getNamespace() {
            return mElement.getNamespaceURI();
        }

        /**
         * True only when an element child lies at mChild + 1. Scanning again from that state finds
         * the same element, so a following nextChild() still returns it.
         */
        private boolean hasNextChild() {
            skipNonElements();
            if (mElement.getChildNodes().getLength() > mChild) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Must follow a true hasNextChild(), as next() does; the returned cursor starts at -1.
         */
        private Current nextChild() {
            skipNonElements();
            mChild++;
            return new Current(mElement.getChildNodes().item(mChild), -1);
        }

        /**
         * Uses hasAttribute so a missing attribute yields null rather than the empty string that
         * DOM getAttribute returns.
         */
        private String getAttributeValue(String attribute) {
            if (mElement instanceof Element) {
                Element element = (Element) mElement;
                if (element.hasAttribute(attribute)) {
                    return element.getAttribute(attribute);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Local name is null for nodes created without namespace awareness, so the qualified node
         * name is used then.
         */
        private String getName() {
            String localName = mElement.getLocalName();
            return localName == null ? mElement.getNodeName() : localName;
        }

        /**
         * Only direct text and CDATA children are joined; text inside nested elements is left out,
         * so <a>x<b>y</b>z</a> gives "xz".
         */
        private String getValue() {
            NodeList childNodes = mElement.getChildNodes();
            StringBuilder result = new StringBuilder();
            for (int i = 0, length = childNodes.getLength(); i < length; i++) {
                Node item = childNodes.item(i);
                switch (item.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    result.append(item.getNodeValue());
                    break;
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
         * Turns the null that NamedNodeMap.item returns for an out-of-range index into
         * IndexOutOfBoundsException.
         */
        private Node getAttributeNode(int index) {
            Node item = mElement.getAttributes().item(index);
            if (item == null) {
                throw new IndexOutOfBoundsException();
            } else {
                return item;
            }
        }
    }

    public DOMInputJVM(Document dom) {
        mDOM = dom;
    }
    
    @Override
    public Event next() throws NoSuchElementException, SerializationException {
        if (mBeforeStart) {
            mCurrent = new Current(mDOM.getDocumentElement(), -1);
            mCurrentAttributes = mCurrent;
            mCurrentPath.push(mCurrent);
            mBeforeStart = false;
            mCurrentEvent = Event.START_ELEMENT;
            return Event.START_ELEMENT;
        } else if (mCurrent == null) {
            throw new NoSuchElementException();
        } else if (mCurrent.hasNextChild()) {
            mCurrent = mCurrent.nextChild();
            mCurrentAttributes = mCurrent;
            mCurrentPath.add(mCurrent);
            mCurrentEvent = Event.START_ELEMENT;
            return Event.START_ELEMENT;
        } else if (!mCurrentPath.isEmpty()) {
            mLastElementText = mCurrent;
            mCurrentAttributes = null;
            mCurrentPath.pop();
            mCurrent = mCurrentPath.isEmpty() ? null : mCurrentPath.peek();
            mCurrentEvent = Event.END_ELEMENT;
            return Event.END_ELEMENT;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public boolean hasNext() throws SerializationException {
        if (mBeforeStart) {
            return true;
        } else if (mCurrent != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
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

    @Override
    public String getNamespace() throws SerializationException {
        if (mCurrentAttributes == null) {
            throw new SerializationException("Not at element start");
        }
        return mCurrentAttributes.getNamespace();
    }

    /**
     * At a start event it reads the element just started; after an end event, the element just
     * closed.
     */
    @Override
    public String getElementText() throws SerializationException {
        if (mCurrentAttributes != null) {
            return mCurrentAttributes.getValue();
        } else if (mLastElementText != null) {
            return mLastElementText.getValue();
        } else {
            throw new SerializationException("No element text");
        }
    }

    @Override
    public int getAttributeCount() throws SerializationException {
        if (mCurrentAttributes == null) {
            throw new SerializationException("Not at element start");
        }
        return mCurrentAttributes.getAttributeCount();
    }

    @Override
    public String getAttributeName(int index) throws SerializationException {
        if (mCurrentAttributes == null) {
            throw new SerializationException("Not at element start");
        }
        return mCurrentAttributes.getAttributeName(index);
    }

    @Override
    public String getAttributeValue(int index) throws SerializationException {
        if (mCurrentAttributes == null) {
            throw new SerializationException("Not at element start");
        }
        return mCurrentAttributes.getAttributeValue(index);
    }

    /**
     * Read straight from the document regardless of traversal position, using the qualified node
     * name instead of the local name that getElementName() prefers.
     */
    public String getRootName() {
        return mDOM.getDocumentElement().getNodeName();
    }

    /**
     * The same constant is returned for every event; no position is tracked.
     */
    @Override public InputLocation getLocation() { return InputLocation.UNKWNON; }
}
