package de.dorrevia.mtext.tonic.migration.utils;

import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.exceptions.XMLMissingNodeException;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Helper class to ease manipulation of DOM tree. It contains a cursor and offers fluent API to search and manipulate
 * XML nodes.
 */
public class XMLManipulator {
    private final Document mOwnerDocument;
    private Node mCursor;
    /**
     * The node called "it". It is set by hasChild, the add methods, addElementIfMissing and leave.
     * Cursor moves, attribute setters and removal clear it. enterIt and the make/exchange methods
     * require it.
     */
    private Node mLastMentionedChild = null;

    public XMLManipulator(Node cursor) {
        mCursor = cursor;
        // A Document has no owner document, so it serves as the node factory itself when it is the
        // cursor.
        mOwnerDocument = mCursor instanceof Document ? (Document) mCursor : mCursor.getOwnerDocument();
    }

    /**
     * Returns the cursor and checks that it matches the given class. This might fail but results in no cursor move.
     *
     * @throws TonicMigrationException if object is not of given class
     */
    public <C extends Node> C getAs(Class<C> clazz) throws TonicMigrationException {
        // Cleared before the class check, so "it" is lost even when the check throws.
        mLastMentionedChild = null;
        checkCursorClass(clazz);
        //noinspection unchecked => Because of check above
        return (C) mCursor;
    }

    /**
     * Returns true if an ancestor of one of the given types exists.
     */
    public boolean hasAncestor(List<String> allowedTags) {
        // Starts at the parent, so the cursor itself never counts. Names come from getNodeName,
        // which includes any namespace prefix.
        Node ancestor = mCursor.getParentNode();
        while (ancestor != null) {
            if (allowedTags.contains(ancestor.getNodeName())) {
                return true;
            }
            ancestor = ancestor.getParentNode();
        }
        return false;
    }

    /**
     * Move cursor to the first ancestor of one of the given types. On success method can be chained.
     *
     * @return this for chaining
     * @throws TonicMigrationException if an ancestor of one of the given types does not exist
     */
    public XMLManipulator moveToAncestor(List<String> allowedTags) throws TonicMigrationException {
        mLastMentionedChild = null;
        // As in hasAncestor, the cursor is not a candidate, and the nearest matching ancestor
        // wins.
        Node ancestor = mCursor.getParentNode();
        while (ancestor != null) {
            if (allowedTags.contains(ancestor.getNodeName())) {
                mCursor = ancestor;
                return this;
            }
            ancestor = ancestor.getParentNode();
        }
        throw new XMLMissingNodeException(String.format("Missing ancestor <%s> of %s.", allowedTags, mCursor));
    }

    /**
     * Returns true if a child with the given element's name exists. This is achieved by searching linear for a node.
     *
     * @param tagName of child
     */
    public boolean hasChild(String tagName) {
        // Only the first match becomes "it", and a miss clears it.
        mLastMentionedChild = findChild(tagName);
        return mLastMentionedChild != null;
    }

    /**
     * Returns true if a child satisfying the given elementPredicate exists. This is achieved by searching linear for
     * an element that satisfies the predicate.
     *
     * @param elementPredicate to select the child
     */
    public boolean hasChild(Predicate<Element> elementPredicate) {
        mLastMentionedChild = findChild(elementPredicate);
        return mLastMentionedChild != null;
    }

    /**
     * Move cursor to the first child matching the given element name. On success move to child, otherwise exception.
     * Direction can be switched using {@link #leave()}.
     *
     * @return this for chaining
     * @throws TonicMigrationException if child with given element name cannot be found
     */
    public XMLManipulator enter(String tagName) throws TonicMigrationException {
        return enter(tagName, 0);
    }

    /**
     * Move cursor to the last child matching the given element name. On success move to child, otherwise exception.
     * Direction can be switched using {@link #leave()}.
     *
     * @return this for chaining
     * @throws TonicMigrationException if child with given element name cannot be found
     */
    public XMLManipulator enterLast(String tagName) throws TonicMigrationException {
        // With no matching child the index is -1, which findChild never reaches, so enter throws.
        return enter(tagName, getNumChildren(tagName) - 1);
    }

    /**
     * Returns the number of children with the given element name.
     */
    public int getNumChildren(String tagName) throws TonicMigrationException {
        return XMLUtils.getChildNodes(mCursor, tagName).size();
    }

    /**
     * Move cursor to given child matching given element type. On success move to child, otherwise exception. Direction
     * can be switched using {@link #leave()}.
     *
     * @return this for chaining
     * @throws TonicMigrationException if child with given element name cannot be found
     */
    public XMLManipulator enter(String tagName, int index) throws TonicMigrationException {
        mLastMentionedChild = null;
        // index counts only children with this name, so index 1 is the second such child, not the
        // second child.
        Node child = findChild(tagName, index);
        if (child == null) {
            throw new XMLMissingNodeException(String.format("Missing child element <%s> in %s.", tagName, mCursor));
        } else {
            mCursor = child;
            return this;
        }
    }

    /**
     * Move cursor to a child that satisfies the given predicate. On success move to child, otherwise exception.
     * Direction can be switched using {@link #leave()}.
     *
     * @return this for chaining
     * @throws TonicMigrationException if child with given properties cannot be found
     */
    public XMLManipulator enter(Predicate<Element> elementPredicate) throws TonicMigrationException {
        mLastMentionedChild = null;
        Node child = findChild(elementPredicate);
        if (child == null) {
            throw new XMLMissingNodeException(String.format("Missing child element in %s.", mCursor));
        } else {
            mCursor = child;
            return this;
        }
    }

    /**
     * Enter the element mentioned last time. On success move to child, otherwise exception.
     *
     * @return this for chaining
     * @throws TonicMigrationException if there is no previously mentioned child element
     */
    public XMLManipulator enterIt() throws TonicMigrationException {
        checkLastMentionedChildExists();
        mCursor = mLastMentionedChild;
        mLastMentionedChild = null;
        return this;
    }


    /**
     * Reverses the effect of {@link #enter(String)} and {@link #enterLast(String)}. Use this only directly after
     * entering.
     *
     * @return this for chaining
     * @throws TonicMigrationException if the cursor is at document root
     */
    public XMLManipulator leave() throws TonicMigrationException {
        // The former cursor becomes "it", so calling enterIt right after leave returns to it.
        mLastMentionedChild = mCursor;
        Node parent = mCursor.getParentNode();
        if (parent == null) {
            throw new XMLMissingNodeException(String.format("Missing parent of %s.", mCursor));
        } else {
            mCursor = parent;
            return this;
        }
    }

    /**
     * Add a child element with given element name if it does not exist. Afterwards this child will be the
     * mentioned child.
     *
     * @return this for chaining
     */
    public XMLManipulator addElementIfMissing(String tagName) {
        // An existing child becomes "it" without anything being created. Otherwise the newly added
        // element does.
        mLastMentionedChild = findChild(tagName);
        if (mLastMentionedChild != null) {
            return this;
        } else {
            return addElement(tagName);
        }
    }

    /**
     * Remove old child element of same name and add (or append) new element.
     *
     * @return this for chaining
     */
    public XMLManipulator replaceElement(String tagName) {
        // Only the first same-named child is removed, and the replacement is appended at the end,
        // not at the old position.
        removeElementIfPresent(tagName);
        return addElement(tagName);
    }

    /**
     * Remove the child element with given name if present.
     *
     * @return this for chaining
     */
    public XMLManipulator removeElementIfPresent(String tagName) {
        Node child = findChild(tagName);
        if (child != null) {
            mCursor.removeChild(child);
        }
        mLastMentionedChild = null;
        return this;
    }

    /**
     * Add a child element with given element name. Previously existing elements will not be removed and new element
     * becomes mentioned child.
     *
     * @return this for chaining
     */
    public XMLManipulator addElement(String tagName) {
        Element newChild = mOwnerDocument.createElement(tagName);
        return add(newChild);
    }

    /**
     * Add a cdata section child with given data.
     *
     * @param data contained in CDATA section
     * @return this for chaining
     */
    public XMLManipulator addCDataSection(String data) {
        CDATASection cDataSection = mOwnerDocument.createCDATASection(data);
        return add(cDataSection);
    }

    /**
     * Add a child comment. Comment content will be surrounded by single spaces, e.g. " Hello ".
     *
     * @return this for chaining
     */
    public XMLManipulator addComment(String text) {
        Comment comment = mOwnerDocument.createComment(" " + text + " ");
        return add(comment);
    }

    /**
     * Add a comment if a top level comment with the same text content does not exist yet. New comment becomes mentioned
     * child.
     *
     * @param text of comment without surrounding spaces
     * @return this for chaining
     * @see #addComment(String)
     */
    public XMLManipulator addInitialUniqueComment(String text) {
        // Padding matches addComment, and the comparison uses the padded text, so only comments
        // with that same padding are detected as duplicates.
        Comment comment = mOwnerDocument.createComment(" " + text + " ");
        String textContent = comment.getTextContent();
        mLastMentionedChild = comment;
        List<Node> children = XMLUtils.getChildNodes(mCursor);
        // Only the leading run of comments is checked. The new comment goes after them, before the
        // first other child, or is appended when the cursor has only comments or no children.
        for (Node child : children) {
            if (child instanceof Comment) {
                if (Objects.equals(child.getTextContent(), textContent)) {
                    mLastMentionedChild = child;
                    return this;
                }
            } else {
                mCursor.insertBefore(comment, child);
                return this;
            }
        }
        mCursor.appendChild(comment);
        return this;
    }

    /**
     * Add a raw text child. New text becomes mentioned child.
     *
     * @return this for chaining
     */
    public XMLManipulator addRawText(String text) {
        Text textNode = mOwnerDocument.createTextNode(text);
        return add(textNode);
    }

    /**
     * Add any DOM child object. This moves the given node into the cursor's children.
     * {@link #mLastMentionedChild} will point to child afterwards.
     *
     * @return this for chaining
     */
    public XMLManipulator add(Node child) {
        mCursor.appendChild(child);
        mLastMentionedChild = child;
        return this;
    }

    /**
     * Make "it" the first child.
     *
     * @return this for chaining
     */
    public XMLManipulator makeItFirstChild() throws TonicMigrationException {
        checkLastMentionedChildExists();
        Node parent = mLastMentionedChild.getParentNode();
        parent.insertBefore(mLastMentionedChild, parent.getFirstChild());
        return this;
    }

    /**
     * Make "it" the last child.
     *
     * @return this for chaining
     */
    public XMLManipulator makeItLastChild() throws TonicMigrationException {
        checkLastMentionedChildExists();
        Node parent = mLastMentionedChild.getParentNode();
        parent.appendChild(mLastMentionedChild);
        return this;
    }

    /**
     * Exchange "it" with the previous child if exists.
     *
     * @return this for chaining
     */
    public XMLManipulator exchangeItWithPreviousChild() throws TonicMigrationException {
        checkLastMentionedChildExists();
        Node parent = mLastMentionedChild.getParentNode();
        Node previousSibling = mLastMentionedChild.getPreviousSibling();
        if (previousSibling != null) {
            // Inserting "it" before its previous sibling swaps the two. If it is already first,
            // the order is unchanged.
            parent.insertBefore(mLastMentionedChild, previousSibling);
        }
        return this;
    }

    /**
     * Exchange "it" with the next child if exists.
     *
     * @return this for chaining
     */
    public XMLManipulator exchangeItWithNextChild() throws TonicMigrationException {
        checkLastMentionedChildExists();
        Node parent = mLastMentionedChild.getParentNode();
        Node nextSibling = mLastMentionedChild.getNextSibling();
        if (nextSibling != null) {
            // The swap moves the next sibling in front of "it", and "it" stays the mentioned
            // child.
            parent.insertBefore(nextSibling, mLastMentionedChild);
        }
        return this;
    }

    /**
     * Set new attribute value.
     *
     * @return this for chaining
     */
    public XMLManipulator setAttribute(String key, String value) throws TonicMigrationException {
        // Fails before any change if the cursor is not an Element, e.g. when it is the Document
        // itself.
        checkCursorClass(Element.class);

        ((Element) mCursor).setAttribute(key, value);
        mLastMentionedChild = null;
        return this;
    }

    /**
     * Set new attribute value but do nothing if attribute exists.
     *
     * @return this for chaining
     */
    public XMLManipulator setAttributeIfMissing(String key, String value) throws TonicMigrationException {
        checkCursorClass(Element.class);
        
        Element element = (Element) mCursor;
        // An existing attribute keeps its value, even when that value is empty.
        if (!element.hasAttribute(key)) {
            element.setAttribute(key, value);
        }
        mLastMentionedChild = null;
        return this;
    }

    /**
     * Finds the first child with given element name.
     *
     * @param tagName child's element
     * @return first child element with given name if present, otherwise null
     */
    private Node findChild(String tagName) {
        return findChild(tagName, 0);
    }

    /**
     * Finds the first child with given element name. If index is not 0, then the index-th occurrence of element is returned.
     *
     * @param tagName child's element
     * @return first/index-th child element with given name if present, otherwise null
     */
    private Node findChild(String tagName, int index) {
        // Counts all child nodes by node name, not only elements. A negative index never reaches 0
        // and yields null.
        List<Node> children = XMLUtils.getChildNodes(mCursor);
        for (Node child : children) {
            if (Objects.equals(child.getNodeName(), tagName)) {
                if (index == 0) {
                    return child;
                } else {
                    index--;
                }
            }
        }
        return null;
    }

    /**
     * Finds the first child that matches given predicate.
     *
     * @param elementPredicate to select the child
     * @return first child element that matches given predicate if present, otherwise null
     */
    private Node findChild(Predicate<Element> elementPredicate) {
        // Text, comments and other non-element children are skipped without being passed to the
        // predicate.
        List<Node> children = XMLUtils.getChildNodes(mCursor);
        for (Node child : children) {
            if (child instanceof Element) {
                if (elementPredicate.test((Element) child)) {
                    return child;
                }
            }
        }
        return null;
    }

    private void checkLastMentionedChildExists() throws XMLMissingNodeException {
        if (mLastMentionedChild == null) {
            throw new XMLMissingNodeException("There is no mentioned child.");
        }
    }

    private <C extends Node> void checkCursorClass(Class<C> clazz) throws TonicMigrationException {
        if (!clazz.isInstance(mCursor)) {
            throw new TonicMigrationException(String.format("%s is not %s.", mCursor, clazz.getSimpleName()));
        }
    }
}
