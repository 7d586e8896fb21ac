/*
 * Lists the children of a DOM node for a tree walk, treating an element's attributes as children
 * that come ahead of its ordinary child nodes.
 */
package de.dorrevia.tools.xml.model.tree;

import de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xerces.util.DOMUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMTreeContentWalkStrategy implements ITreeContentWalkStrategy<Node, Node>
{
    /**
     * Immutable shared list, so callers must not add to what getChildren returns for leaf nodes.
     */
    private static final List<Node> EMPTY = Collections.EMPTY_LIST;

    public DOMTreeContentWalkStrategy()
    {
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy#getChildren(java.lang.Object)
     */
    public List<Node> getChildren(Node node)
    {
        // Only elements have children here; attributes and every other node type, such as text,
        // yield the shared empty list.
        final short nodeType = node.getNodeType();
        switch (nodeType)
        {
        case Node.ELEMENT_NODE:
            final Element element = (Element) node;
            final List<Node> result = new ArrayList<Node>();
            final Attr[] attrs = DOMUtil.getAttrs(element);
            for (final Attr attr : attrs)
                result.add(attr);
            // All child nodes are kept, including text and comments, in document order after the
            // attributes.
            for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode
                    .getNextSibling())
                result.add(childNode);
            return result;

        case Node.ATTRIBUTE_NODE:
            // an attribute
            return EMPTY;

        default:
            return EMPTY;
        }
    }
}
