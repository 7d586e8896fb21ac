package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.internal.common.ListUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Search functions for an AFPNode tree.
 *
 */
public final class AFPBoxDOMSearch {

    private AFPBoxDOMSearch() { }


    /**
     * Collects all nodes with the specified typeID that are anywhere from the root node
     * or in any of its sub-nodes.
     *
     * @param root the root node
     * @param typeID the structured field's typeID
     * @return List of AFPNodes with the typeID, possibly empty.
     */
    public static List<AFPNode> findDeepAll(final AFPNode root, final int typeID)
    {
        return findDeepAll(root, new AFPNodeCondition.TypeIDEquals(typeID));
    }

    /**
     * Collects all nodes that satisfy the specified condition anywhere from the root node
     * or in any of its sub-nodes.
     *
     * @param root the root node
     * @param condition the condition
     * @return List of AFPNodes satisfying the condition, possibly empty.
     */
    public static List<AFPNode> findDeepAll(final AFPNode root, final AFPNodeCondition condition)
    {
        // depthFirstSearch never visits Begin leaves, so unlike findDeepFirst and findDeepLast
        // this never returns a Begin node. The root itself is still tested.
        final List<AFPNode> result = new ArrayList<>();
        try {
            depthFirstSearch(root, new AFPNodeVisitor()
            {
                public boolean onNode(AFPNode node) throws IOException
                {
                    if (condition.isTrue(node))
                      result.add(node);
                    // Always returning true makes the walk cover the whole tree.
                    return true;
                }
            });
        } catch (IOException e) {
            // the visitor above never throws
            throw new IllegalStateException("Corrupted code.");
        }
        return result;
    }


    /**
     * Finds the first (in order) node with the specified typeID that is anywhere from the root node
     * or in any of its sub-nodes.
     *
     * @param root the root node
     * @param typeID the structured field's typeID
     * @return the first node with the typeID as an AFPNode, or <code>null</code> when no nodes
     *          are found
     */
    public static AFPNode findDeepFirst(final AFPNode root, final int typeID)
    {
        return findDeepFirst(root, new AFPNodeCondition.TypeIDEquals(typeID));
    }

    /**
     * Finds the first (in order) node that satisfies the condition anywhere from the root node
     * or in any of its sub-nodes.
     *
     * @param root the root node
     * @param condition the condition
     * @return the first node satisfying the condition as an AFPNode, or <code>null</code> when
     *          no nodes are found
     */
    public static AFPNode findDeepFirst(final AFPNode root, final AFPNodeCondition condition)
    {
        // The search is pre-order: a matching node is returned before any of its descendants are
        // searched.
        if (condition.isTrue(root))
          return root;

        // Leaf nodes have no descendants.
        if (!(root instanceof AFPObjectNode))
          return null;
        final AFPObjectNode objectRoot = (AFPObjectNode) root;

        // the Begin leaf is searched before the children
        final AFPLeafNode begin = objectRoot.getBegin();
        if (begin != null)
        {
            AFPNode childResult = findDeepFirst(begin, condition);
            if (childResult != null)
              return childResult;
        }

        // Children are searched in list order after the Begin leaf. The End leaf is never
        // searched.
        for (AFPNode childNode: objectRoot.getChildren())
        {
            AFPNode childResult = findDeepFirst(childNode, condition);
            if (childResult != null)
              return childResult;
        }
        return null;
    }

    /**
     * Finds the last (in order) node with the specified typeID that is anywhere from the root node
     * or in any of its sub-nodes.
     *
     * @param root the root node
     * @param typeID the structured field's typeID
     * @return the last node with the typeID as an AFPNode, or <code>null</code> when no nodes
     *          are found
     */
    public static AFPNode findDeepLast(final AFPNode root, final int typeID)
    {
        return findDeepLast(root, new AFPNodeCondition.TypeIDEquals(typeID));
    }

    /**
     * Finds the last (in order) node that satisfies the condition anywhere from the root node
     * or in any of its sub-nodes.
     *
     * @param root the root node
     * @param condition the condition
     * @return the last node satisfying the condition as an AFPNode, or <code>null</code> when
     *          no nodes are found
     */
    public static AFPNode findDeepLast(final AFPNode root, final AFPNodeCondition condition)
    {
        // The root is tested before its descendants here as well, so a matching root is returned
        // even when a later descendant also matches.
        if (condition.isTrue(root))
          return root;

        if (!(root instanceof AFPObjectNode))
          return null;
        final AFPObjectNode objectRoot = (AFPObjectNode) root;

        // children in reverse order first, the Begin leaf last
        for (AFPNode childNode: ListUtil.reverse(objectRoot.getChildren()))
        {
            AFPNode childResult = findDeepLast(childNode, condition);
            if (childResult != null)
              return childResult;
        }

        final AFPLeafNode begin = objectRoot.getBegin();
        if (begin != null)
        {
            AFPNode childResult = findDeepLast(begin, condition);
            if (childResult != null)
              return childResult;
        }

        return null;
    }

    /**
     * If onNode returns false, only that node's subtree is skipped and its siblings are still
     * visited. Begin and End leaves are not visited. The first IOException thrown by the visitor
     * aborts the whole walk.
     */
    public static void depthFirstSearch(final AFPNode root, final AFPNodeVisitor visitor)
            throws IOException
    {
        boolean shouldProcessInternals = visitor.onNode(root);
        if (shouldProcessInternals)
        {
            if (root instanceof AFPObjectNode) {
                final AFPObjectNode objectRoot = (AFPObjectNode) root;
                // Begin/End leafs are not visited
                final List<AFPNode> children = objectRoot.getChildren();
                for (AFPNode childNode: children)
                {
                    depthFirstSearch(childNode, visitor);
                }
            }
        }
    }


    public static AFPNode findEquivalentNode(final AFPObjectNode root, final AFPNode original)
    {
        if (original instanceof AFPLeafNode)
        {
            return findEquivalentNode(root, (AFPLeafNode) original);
        }
        else if (original instanceof AFPObjectNode)
        {
            return findEquivalentNode(root, (AFPObjectNode) original);
        }
        // A null original also ends here, with a NullPointerException from getClass().
        throw new IllegalArgumentException(String.format(
                "Code corrupted: Unsupported %s.", original.getClass()));
    }


    public static AFPObjectNode findEquivalentNode(final AFPObjectNode root,
                                                   final AFPObjectNode original)
    {
        // An object is located through its Begin leaf, or failing that through its first child,
        // and the parent of the match is returned. An object with neither gives null.
        final AFPLeafNode begin = original.getBegin();
        if (begin != null)
        {
            final AFPLeafNode beginEquivalent = findEquivalentNode(root, begin);
            if (beginEquivalent != null)
              return beginEquivalent.getParent();
            else
              return null;
        }

        final List<AFPNode> children = original.getChildren();
        if(!children.isEmpty())
        {
            final AFPNode firstChild = children.get(0);
            final AFPNode firstChildEquivalent = findEquivalentNode(root, firstChild);
            if (firstChildEquivalent != null)
              return firstChildEquivalent.getParent();
            else
              return null;
        }

        return null;
    }


    public static AFPLeafNode findEquivalentNode(final AFPObjectNode root,
                                                 final AFPLeafNode original)
    {
        // A leaf is identified only by its first structured field. A leaf without any fields
        // throws IndexOutOfBoundsException.
        final StructuredField structuredField = original.getStructuredFields().get(0);
        return root.getLeafNodeByStructuredField(structuredField);
    }


    public interface AFPNodeVisitor {
        boolean onNode(final AFPNode node) throws IOException;
    }

    public interface AFPNodeCondition {
        boolean isTrue(final AFPNode node);


        public static final class TypeIDEquals implements AFPNodeCondition {

            private final int mExpectedTypeID;

            public TypeIDEquals(final int expectedTypeID)
            {
                mExpectedTypeID = expectedTypeID;
            }

            public boolean isTrue(final AFPNode node)
            {
                return node.getTypeID() == mExpectedTypeID;
            }

        }
    }

}
