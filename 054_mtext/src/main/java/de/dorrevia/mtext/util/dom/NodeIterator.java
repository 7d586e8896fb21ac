package de.dorrevia.mtext.util.dom;

import org.w3c.dom.Node;

/**
 * Walks a DOM tree in document order (pre-order). It is not bounded by the start node's subtree
 * and continues into following siblings and the siblings of ancestors.
 */
public class NodeIterator
    {
    private Node mCurrentNode;

    public NodeIterator(Node startNode)
        {
        mCurrentNode = startNode;
        }

    /**
     * Returns the next node. This function uses a depth-first search algorithm
     * to find the next node.
     *
     * @return next node or null if no other Node was found
     */
    public Node nextNode()
        {
        Node firstChild = mCurrentNode.getFirstChild();
        if(firstChild == null)
            {
            Node node = mCurrentNode;
            Node nextSibling = node.getNextSibling();
            // Climb until an ancestor has a next sibling. Reaching the root ends the walk, and the
            // current node stays unchanged.
            while(nextSibling == null)
                {
                Node parentNode = node.getParentNode();
                if(parentNode == null)
                    return null;

                node = parentNode;
                nextSibling = node.getNextSibling();
                }

            mCurrentNode = nextSibling;
            }
        else
            {
            mCurrentNode = firstChild;
            }
        return mCurrentNode;
        }

    /**
     * Returns the previous node. This function uses a depth-first search
     * algorithm to find the nodes.
     *
     * @return previous node or null if no other Node was found
     */
    public Node previousNode()
        {
        // The previous node in document order is the deepest last descendant of the previous
        // sibling, or the parent if there is no previous sibling.
        Node previousSibling = mCurrentNode.getPreviousSibling();
        if(previousSibling != null)
            {
            Node parentNode = previousSibling;
            while(true)
                {
                Node lastChild = parentNode.getLastChild();
                if(lastChild == null)
                    break;

                parentNode = lastChild;
                }
            mCurrentNode = parentNode;
            }
        else
            {
            Node parentNode = mCurrentNode.getParentNode();
            // At the root this returns null and keeps the current node.
            if(parentNode == null)
                return null;
            else
                {
                mCurrentNode = parentNode;
                }
            }
        return mCurrentNode;
        }
    }
