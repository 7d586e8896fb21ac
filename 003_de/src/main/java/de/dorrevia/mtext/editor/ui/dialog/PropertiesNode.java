package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.datamapping.Messages;
import de.dorrevia.mtext.util.MultiProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A tree node of a properties hierarchy.
 */
public class PropertiesNode {
    // node name
    private final String mNodeKey;

    //(optional) node value of a key=value pair
    private String mNodeValue;

    // (optional) tab separated index number (default: no index)
    private final String mNodeIndex;

    // the parent of this node
    private PropertiesNode mParent;

    // children of this node
    private Vector<PropertiesNode> mChildren;

    /**
     * Constructor.
     * 
     * @param nodeKey
     *            properties key
     */
    public PropertiesNode(PropertiesNode parent, String nodeKey) {
        // The value stays null here; buildTree sets it afterwards through addNodeValue.
        this(parent, nodeKey, null);
    }

    /**
     * Constructor.
     * 
     * @param nodeKey
     *            properties key
     * @param nodeValue
     *            properties value (or null)
     */
    public PropertiesNode(PropertiesNode parent, String nodeKey, String nodeValue) {
        String idx = ""; // default if no index is given for this node
        String key = nodeKey;

        // The key is split at the last tab and the index keeps that tab. For example, "Address\t2"
        // gives key "Address" and index "\t2", and getFullNodeKey rebuilds "Address\t2". A key
        // without a tab gets index "". A null nodeKey throws NullPointerException.
        int tab = nodeKey.lastIndexOf('\t');
        if (tab > -1) {
            // this node key has an index suffix 'plainkey\tindex'
            key = nodeKey.substring(0, tab);
            idx = nodeKey.substring(tab);
        }
        mNodeKey = key;
        mNodeIndex = idx;
        mNodeValue = nodeValue;
        mParent = parent;
        mChildren = new Vector<>();
    }

    public Object[] getChildren() {
        return mChildren.toArray();
    }

    public PropertiesNode getChildAt(int childIndex) {
        return mChildren.get(childIndex);
    }

    public int getChildCount() {
        return mChildren.size();
    }

    /**
     * Returns the full node key including the tab separated index suffix.
     */
    public String getFullNodeKey() {
        return mNodeKey + mNodeIndex;
    }

    /**
     * Returns the plain node key without index suffix.
     */
    public String getNodeKey() {
        return mNodeKey;
    }

    /**
     * Returns the node index suffix (including the leading tab) or an empty string.
     */
    public String getNodeIndex() {
        return mNodeIndex;
    }

    public String getNodeValue() {
        return mNodeValue;
    }

    public void insert(PropertiesNode newChild, int childIndex) {
        if (mChildren == null) {
            mChildren = new Vector<>();
        }
        // childIndex must be within 0..getChildCount(); buildTree always appends at the end.
        mChildren.insertElementAt(newChild, childIndex);
    }

    public void addNodeValue(String value) {
        mNodeValue = value;
    }

    public PropertiesNode getParent() {
        return mParent;
    }

    public String toString() {
        return mNodeKey;
    }

    /**
     * Find child nodes of a parent node with a given key.
     * 
     * @param parentNode
     *            search below this element
     * @param nodeKey
     *            the target key name to search for
     * @param result
     *            any found elements are inserted into this list
     */
    private void findNode(PropertiesNode parentNode, String nodeKey, List<PropertiesNode> result) {
        // Matches on the full key including any index suffix, so "a" and "a\t1" are different
        // children. Every match is collected, not only the first.
        if (nodeKey == null) {
            return;
        }
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            PropertiesNode child = parentNode.getChildAt(i);
            String childName = child.getFullNodeKey();
            if (nodeKey.equals(childName)) {
                result.add(child);
            }
        }
    }

    /**
     * Returns true if the node already has a child with the key name.
     * 
     * @param nodeKey
     *            full node key name (including index suffix, if any)
     */
    private boolean hasChild(String nodeKey) {
        for (int i = 0; i < getChildCount(); i++) {
            PropertiesNode child = getChildAt(i);
            if (nodeKey.equals(child.getFullNodeKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the node tree below this node from the given properties.
     * 
     * @param properties
     *            the properties
     */
    public void buildTree(MultiProperties properties) {
        // Null properties leave the tree unchanged.
        if (properties == null) {
            return;
        }

        List<String> sortedKeys = new ArrayList<>();
        sortedKeys.addAll((java.util.Collection) properties.keySet());

        // Sort order: keys starting with the standard metadata prefix first, then keys with the
        // custom prefix, then the rest. The lexical comparator orders keys within each group.
        Collections.sort(sortedKeys, new Comparator<Object>() {
            private final String STANDARD_PREFIX = Messages.getString("MetadataBuilder.STANDARD_METADATA");
            private final String CUSTOM_PREFIX = Messages.getString("MetadataBuilder.CUSTOM_METADATA");

            Comparator<Object> mLexical = UI.getInstance().getLexicalComparator();
            
            public int compare(Object arg1, Object arg2) {
                int result = category((String) arg1) - category((String) arg2);
                return result == 0 ? mLexical.compare(arg1, arg2): result;
            }

            private int category(String text) {
                // The standard prefix is tested first, so a key starting with both prefixes counts
                // as standard.
                if (text.startsWith(STANDARD_PREFIX))
                    return 0;
                if (text.startsWith(CUSTOM_PREFIX))
                    return 1;
                return 2;
            }
        });

        Iterator<String> iterKeys = sortedKeys.iterator();
        while (iterKeys.hasNext()) {
            String key = iterKeys.next();
            // The dot-separated parts form the path, and the last part becomes the leaf that holds
            // the value.
            String[] keyParts = key.split("\\.");

            Iterator<String> values = properties.getPropertyValues(key, false);
            while (values.hasNext()) {
                // The parent is looked up again for each value, so repeated values of one key can
                // land under different parents once several candidate parents exist.
                PropertiesNode parentNode = findParentNode(keyParts);

                // insert this key and value into the parent node
                PropertiesNode keyNode = new PropertiesNode(parentNode, keyParts[keyParts.length - 1]);
                keyNode.addNodeValue(values.next());
                parentNode.insert(keyNode, parentNode.getChildCount());
            }
        }
    }

    /**
     * Searches a possible parent node for the key described by 'keyParts'.
     */
    private PropertiesNode findParentNode(String[] keyParts) {
        // initialize list of current possible parent nodes with root
        List<PropertiesNode> roots = new ArrayList<>();
        roots.add(this);

        // now build the key successively and check if already
        // existing nodes can be used (exclude last part because last
        // part is always a leaf)
        for (int i = 0; i < keyParts.length - 1; i++) {
            List<PropertiesNode> next = new ArrayList<>();
            for (PropertiesNode root : roots) {
                // search subnode with this key name
                findNode(root, keyParts[i], next);
            }

            // A new intermediate node is created only when no candidate has this part, so each
            // level stays non-empty for the next pass.
            if (next.isEmpty()) {

                // no node with this name is found -> create a new one at any possible root
                PropertiesNode parentNode = findEmptyNode(roots, keyParts[i]);

                // so create a new node and insert it into this empty root
                PropertiesNode keyNode = new PropertiesNode(parentNode, keyParts[i]);
                parentNode.insert(keyNode, parentNode.getChildCount());
                next.add(keyNode);
            }
            // choose this children lists as start-point for next level
            roots = next;
        }

        // retrieve the parent node for the property value
        return findEmptyNode(roots, keyParts[keyParts.length - 1]);
    }

    /**
     * Search the @roots list for a node which can have a child with 'key'.
     */
    private PropertiesNode findEmptyNode(List<PropertiesNode> nodes, String key) {
        // as a rule, we add new items (i.e. properties items with the same key) to
        // a new parent to create a new tree 'column'
        Iterator<PropertiesNode> iter = nodes.iterator();
        // Returns the first candidate without a child of this key, or else the first candidate.
        // Example: after "a.b" = x, y there are two b leaves; "a.b.c" = p, q then puts p under the
        // first b and q under the second, and a third value goes under the first b again.
        while (iter.hasNext()) {
            PropertiesNode node = iter.next();
            // we take this node if it's empty (first check) or it does not already
            // have a child with this name
            if (node.getChildCount() == 0 || !node.hasChild(key)) {
                return node;
            }
        }
        // Calls from findParentNode always pass a non-empty list; an empty list would throw here.
        return nodes.get(0);
    }

}
