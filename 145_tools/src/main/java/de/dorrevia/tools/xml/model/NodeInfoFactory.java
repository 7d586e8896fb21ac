/*
 * Chooses the node-info class from the declaration's content-model node type. Attribute
 * declarations are paired with an Attr and element declarations with an Element, and both
 * arguments are cast to match.
 */
package de.dorrevia.tools.xml.model;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeInfoFactory
{
  /**
   * @param nodeDeclaration not <code>null</code>
   * @param node the attribute or element node
   * @return never <code>null</code>
   */
  public static INodeInfo getNodeInfo(INodeDeclaration nodeDeclaration, Node node)
  {
    int nodeType = nodeDeclaration.getCMNode().getNodeType();
    switch (nodeType)
    {
      case org.eclipse.wst.xml.core.internal.contentmodel.CMNode.ATTRIBUTE_DECLARATION:
        return new AttributeInfoImpl((IAttributeDeclaration) nodeDeclaration, (Attr) node);
      case org.eclipse.wst.xml.core.internal.contentmodel.CMNode.ELEMENT_DECLARATION:
        return new ElementInfoImpl((IElementDeclaration) nodeDeclaration, (Element) node);
    }

    // Any other content-model node type ends here with an unchecked exception.
    throw new RuntimeException("Unsuported Node of type " + nodeType);
  }
}
