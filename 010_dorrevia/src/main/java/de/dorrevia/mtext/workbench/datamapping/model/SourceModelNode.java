/*
 * Models one node of a source structure tree, element or attribute, with a name, a multiplicity
 * flag, a type and an arbitrary data object. Children are kept in an ordered list, and appendChild
 * refuses a name a sibling already has; the structural methods detach the inserted node from its
 * previous parent first and keep the parent back reference in step. Paths are derived by walking
 * up the parent references, and namespace URIs are inherited from the nearest ancestor that
 * defines one.
 */
package de.dorrevia.mtext.workbench.datamapping.model;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceModelNode {

    public static final String PATH_DELIMITER = "/";
    public static final String PATH_CURRENT_NODE = ".";

    private SourceModelNode        mParentNode;
    private List<SourceModelNode> mChildren = new ArrayList<>();
    /**
     * Read-only view over mChildren handed out by getChildren; it reflects later changes, so
     * callers see the live list but cannot modify it.
     */
    private List<SourceModelNode> mChildrenPublic = Collections.unmodifiableList(this.mChildren);
    private String              mName;
    private boolean             mMultiple;
    private SourceModelNodeType mType;
    private Object              mData;

    private NodeName            mNodeName;
    /**
     * Prefix to URI map searched by getNamespaceURI(String) before the maps of the ancestors.
     */
    private Map<String, String> mNamespaces = new HashMap<>();

    public SourceModelNode(String name, boolean multiple, SourceModelNodeType type) {
        super();

        this.mName = name;
        this.mMultiple = multiple;
        this.mType = type;

        // Without a URI the node takes its namespace from its ancestors, see getNamespaceURI().
        this.mNodeName = new NodeName(name, null);
    }

    public SourceModelNode(String name, boolean multiple, SourceModelNodeType type, String namespaceURI) {
        this(name, multiple, type);
        this.mNodeName = new NodeName(name, namespaceURI);
    }

    // ---------------------------------------------------------------------------------------------------------------

    public List<SourceModelNode> getChildren() {
        return this.mChildrenPublic;
    }

    /**
     * The node is removed from its old parent before the name check, so when a sibling of the same
     * name exists the method returns false and leaves the node without a parent.
     */
    public boolean appendChild(SourceModelNode insertedNode) {
        SourceModelNode parent = insertedNode.getParentNode();
        if (parent != null) {
            parent.removeChild(insertedNode);
        }

        String name = insertedNode.getName();
        SourceModelNode child = getChild(name);
        if (child != null) {
            return false;
        }
        this.mChildren.add(insertedNode);
        insertedNode.setParentNode(this);
        return true;
    }

    private boolean insertBefore(SourceModelNode insertedNode, int index) {
        SourceModelNode parent = insertedNode.getParentNode();
        if (parent != null) {
            parent.removeChild(insertedNode);
        }

        int childLength = getChildLength();
        if (index < 0 && index >= childLength) {
            this.mChildren.add(insertedNode);
        }
        else {
            this.mChildren.add(index, insertedNode);
        }
        insertedNode.setParentNode(this);

        return true;
    }

    /**
     * Returns false when nextNode is not a child of this node, after the inserted node has already
     * left its old parent. Detaching first also keeps the index right when a node is moved within
     * this same list.
     */
    public boolean insertBefore(SourceModelNode insertedNode, SourceModelNode nextNode) {
        SourceModelNode parent = insertedNode.getParentNode();
        if (parent != null) {
            parent.removeChild(insertedNode);
        }

        int indexOf = this.mChildren.indexOf(nextNode);
        if (indexOf < 0) {
            return false;
        }
        return insertBefore(insertedNode, indexOf);
    }

    /**
     * The removed node is only dropped once the insertion succeeded, so a removedNode that is not
     * a child leaves this node's children unchanged.
     */
    public void replace(SourceModelNode insertedNode, SourceModelNode removedNode) {
        boolean inserted = insertBefore(insertedNode, removedNode);
        if (inserted) {
            removeChild(removedNode);
        }
    }

    /**
     * The parent reference is cleared only if the node was really in this list, so a node from
     * elsewhere keeps its own parent.
     */
    public void removeChild(SourceModelNode childNode) {
        boolean removed = this.mChildren.remove(childNode);
        if (removed) {
            childNode.setParentNode(null);
        }
    }

    public int getChildLength() {
        int size = this.mChildren.size();
        return size;
    }

    public SourceModelNode getChild(int index) {
        return this.mChildren.get(index);
    }

    /**
     * Returns the first child whose name equals the given one, or null; names are compared without
     * the "@", so an attribute and an element of the same name match each other.
     */
    public SourceModelNode getChild(String name) {
        for (SourceModelNode node : this.mChildren) {
            String nodeName = node.getName();
            if (name.equals(nodeName)) {
                return node;
            }
        }
        return null;
    }

    public SourceModelNode[] childrenToArray() {
        SourceModelNode[] toArray = this.mChildren.toArray(new SourceModelNode[this.mChildren.size()]);
        return toArray;
    }

    public SourceModelNode getParentNode() {
        return this.mParentNode;
    }

    private void setParentNode(SourceModelNode parentNode) {
        this.mParentNode = parentNode;
    }

    // ---------------------------------------------------------------------------------------------------------------

    public String getName() {
        return this.mName;
    }

    public boolean isMultiple() {
        return this.mMultiple;
    }

    public void setMultiple(boolean multiple) {
        this.mMultiple = multiple;
    }

    @Override
    public String toString() {
        String pattern = "SourceModelNode (name=\"{0}\", uri=\"{1}\", multiple={2}, type={3})";
        String format = MessageFormat.format(pattern, getName(), getNamespaceURI(), Boolean.valueOf(this.mMultiple).toString(), this.mType.toString());
        return format;
    }

    // ---------------------------------------------------------------------------------------------------------------

    public SourceModelNode getNextNode() {
        SourceModelNode parentNode = getParentNode();
        if (parentNode == null) {
            return null;
        }
        int indexOf = parentNode.mChildren.indexOf(this);
        if (indexOf < 0) {
            return null;
        }
        int indexNext = indexOf + 1;
        int childLength = parentNode.getChildLength();
        if (indexNext >= childLength) {
            return null;
        }
        SourceModelNode result = parentNode.getChild(indexNext);
        return result;
    }

    public SourceModelNode getPreviousNode() {

        SourceModelNode parentNode = getParentNode();
        if (parentNode == null) {
            return null;
        }
        int indexOf = parentNode.mChildren.indexOf(this);
        if (indexOf < 0) {
            return null;
        }
        int indexPrevious = indexOf - 1;
        if (indexPrevious < 0) {
            return null;
        }
        SourceModelNode result = parentNode.getChild(indexPrevious);
        return result;
    }

    /**
     * Position among the parent's children, or -1 for a node without parent.
     */
    public int getIndex() {
        SourceModelNode parentNode = getParentNode();
        if (parentNode == null) {
            return -1;
        }
        int indexOf = parentNode.mChildren.indexOf(this);
        return indexOf;
    }

    // ---------------------------------------------------------------------------------------------------------------

    public SourceModelNodeType getType() {
        return this.mType;
    }

    public String getPath() {
        StringBuffer path = new StringBuffer();
        path(path);
        return path.toString();
    }

    public String getPath(SourceModelNode pathParentNode) {
        String path = getPath();
        String pathParent = pathParentNode.getPath();
        if (path.equals(pathParent)) {
            return PATH_CURRENT_NODE;
        }
        pathParent += PATH_DELIMITER;
        if (path.startsWith(pathParent)) {
            int begin = pathParent.length();
            return path.substring(begin);
        }
        return "";
    }

    private void path(StringBuffer buffer) {
        SourceModelNode parent = getParentNode();
        if (parent != null) {
            parent.path(buffer);
        }
        buffer.append(PATH_DELIMITER);
        xpathName(buffer);
    }

    public String getXPathName() {
        StringBuffer buffer = new StringBuffer();
        xpathName(buffer);
        return buffer.toString();
    }

    private void xpathName(StringBuffer buffer) {
        if (this.mType == SourceModelNodeType.ATTRIBUTE) {
            buffer.append('@').append(getName());
        }
        else {
            buffer.append(getName());
        }
    }

    public Object getData() {
        return this.mData;
    }

    public void setData(Object data) {
        this.mData = data;
    }

    /**
     * Clears the data objects of the whole subtree, this node included.
     */
    public void clearDataRecursive() {
        this.mData = null;
        int size = this.mChildrenPublic.size();
        for (int i = 0; i < size; i++) {
            SourceModelNode child = this.mChildrenPublic.get(i);
            child.clearDataRecursive();
        }
    }

    /**
     * True only for strict ancestors, so a node is not a child of itself; each parent up to the
     * root is compared with equals.
     */
    public boolean isChildOf(SourceModelNode potentialParent) {
        if (potentialParent == null) {
            return false;
        }
        SourceModelNode parent = getParentNode();
        while (parent != null) {
            if (parent.equals(potentialParent)) {
                return true;
            }
            parent = parent.getParentNode();
        }
        return false;
    }

    /**
     * True when potentialSubNode lies below this node or below any of its ancestors; a null
     * argument throws a NullPointerException.
     */
    public boolean containsSubNode(SourceModelNode potentialSubNode) {
        boolean childOf = potentialSubNode.isChildOf(this);
        if (childOf) {
            return true;
        }
        SourceModelNode parentNode = getParentNode();
        if (parentNode == null) {
            return false;
        }
        return parentNode.containsSubNode(potentialSubNode);
    }

    public boolean isRecursionNode() {
        return false;
    }

    /**
     * Depth-first search over this node and its descendants, stopping at the first node whose
     * isRecursionNode is true.
     */
    public boolean containsRecursion() {
        if (isRecursionNode()) {
            return true;
        }
        for (SourceModelNode child : this.mChildren) {
            if (child.containsRecursion()) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------------------------

    public String getLocalName() {
        return this.mNodeName.getLocalName();
    }

    /**
     * Uses the node's own URI if it has one, else the nearest ancestor's; returns null when no
     * node up to the root has one.
     */
    public String getNamespaceURI() {
        String uri = this.mNodeName.getURI();
        String result = null;
        if (uri != null) {
            result = uri;
        }
        else {
            SourceModelNode parentNode = getParentNode();
            if (parentNode != null) {
                result = parentNode.getNamespaceURI();
            }
        }
        return result;
    }

    /**
     * Looks the prefix up here, then in each ancestor; a prefix present with a null value ends the
     * search with null.
     */
    public String getNamespaceURI(String namespacePrefix) {
        String result = null;
        if (this.mNamespaces.containsKey(namespacePrefix)) {
            result = this.mNamespaces.get(namespacePrefix);
        }
        else {
            SourceModelNode parentNode = getParentNode();
            if (parentNode != null) {
                result = parentNode.getNamespaceURI(namespacePrefix);
            }
        }
        return result;
    }
}
