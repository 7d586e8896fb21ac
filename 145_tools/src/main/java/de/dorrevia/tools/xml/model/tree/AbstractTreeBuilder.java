/*
 * Turns an input tree into an output tree by a depth-first walk, with subclasses supplying node
 * creation, child lookup and attachment.
 */
package de.dorrevia.tools.xml.model.tree;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractTreeBuilder<IN, OUT> implements ITreeBuilder<IN, OUT>
{
    public AbstractTreeBuilder()
    {
    }

    public OUT buildTree(IN rootNode)
    {
        final OUT root = buildTree(rootNode, null, null);
        return root;
    }

    /**
     * Each node is created before its children, so children see an already built parent, and a
     * child's whole subtree exists before addChild attaches it. The root gets null for both
     * parents.
     */
    private OUT buildTree(IN node, IN parent, OUT buildParent)
    {
        final OUT treeNode = createNode(node, parent, buildParent);

        final List<IN> children = getChildren(node);
        for (final Iterator<IN> iter = children.iterator(); iter.hasNext();)
        {
            final IN child = iter.next();
            final OUT treeChild = buildTree(child, node, treeNode);
            addChild(treeNode, treeChild);
        }
        return treeNode;
    }

    protected abstract OUT createNode(IN node, IN parent, OUT buildParent);
    protected abstract List getChildren(IN node);
    protected abstract void addChild(OUT parent, OUT child);
}
