/*
 * Lists the children of a DOM element that a tree view does not display on its own, as decided by
 * the schema. Attributes come first, then child elements. The schema query for the element is
 * looked up once and reused for every check.
 */
package de.dorrevia.tools.xml.model.tree;

import de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.xerces.util.DOMUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMTreeNotShowInTreeWalkStrategy implements ITreeContentWalkStrategy<Node, Node>
{
    public DOMTreeNotShowInTreeWalkStrategy()
    {
    }

    public List<Node> getChildren(Node node)
    {
        final short nodeType = node.getNodeType();
        switch (nodeType)
        {
        case Node.ELEMENT_NODE:
            final Element element = (Element) node;
            final IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(node);
            final List<Node> result = new ArrayList<Node>();
            final Attr[] attrs = DOMUtil.getAttrs(element);
            for (final Attr attr : attrs)
            {
                final String attrName = attr.getNodeName();
                // Names such as xmlns or xml:lang are skipped, as is any other name starting with
                // xml; the remaining attributes count only when the schema declares them.
                if (!attrName.startsWith("xml"))
                {
                    final INodeDeclaration nodeDeclaration = schemaQuery.getNodeDeclaration(attr);
                    if (nodeDeclaration != null)
                        result.add(attr);
                }
            }
            for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode
                    .getNextSibling())
            {
                // Text, comments and other non-element children are dropped. An element is kept
                // only if it is declared and its GUI info says it is not shown in the tree, so
                // undeclared elements are left out too.
                final short childNodeType = childNode.getNodeType();
                switch (childNodeType)
                {
                case Node.ELEMENT_NODE:
                    // check only elements
                    final INodeDeclaration nodeDeclaration = schemaQuery
                            .getNodeDeclaration(childNode);
                    if (nodeDeclaration != null)
                    {
                        final INodeGuiInfo guiInfo = nodeDeclaration.getGuiInfo();
                        final boolean showInTree = guiInfo.isShowInTree();
                        if (!showInTree)
                        {
                            result.add(childNode);
                        }
                    }
                    break;

                default:
                    break;
                }
            }
            return result;

        case Node.ATTRIBUTE_NODE:
            return Collections.EMPTY_LIST;

        // Unlike the plain DOM walk strategy, any node type other than element or attribute throws
        // UnsupportedOperationException, so callers must not pass text or document nodes.
        default:
            throw new UnsupportedOperationException();
        }
    }
}
