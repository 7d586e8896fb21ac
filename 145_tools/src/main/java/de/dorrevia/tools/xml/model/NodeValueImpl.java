package de.dorrevia.tools.xml.model;

import org.w3c.dom.Node;

public class NodeValueImpl implements INodeValue
{
  private Node mNode;
  private boolean mIsElement;

  public NodeValueImpl(Node aNode)
  {
    // An element's value is its first child's value. Any other node uses its own value.
    mNode = aNode;

    short nodeType = aNode.getNodeType();
    // The node kind is fixed when the wrapper is created.
    mIsElement = Node.ELEMENT_NODE == nodeType;
  }

  @Override
  public String getValue()
  {
    if (mIsElement)
    {
      Node firstChild = mNode.getFirstChild();
      String nodeValue = firstChild == null ? null : firstChild.getNodeValue();
      return nodeValue;
    }

    String nodeValue = mNode.getNodeValue();
    return nodeValue;
  }

  @Override
  public String setValue(final String aNewValue)
  {
    // adjust the DOM data of the edited node.
    if (mIsElement)
    {
      // Only the first child is replaced, and other children stay untouched. The previous value is
      // returned. Without any child, a text child is added and null is returned.
      Node firstChild = mNode.getFirstChild();
      if (firstChild == null)
      {
        mNode.appendChild(mNode.getOwnerDocument().createTextNode(aNewValue));
        return null;
      }
      String nodeValue = firstChild.getNodeValue();
      firstChild.setNodeValue(aNewValue);

      return nodeValue;
    }

    String nodeValue = mNode.getNodeValue();
    mNode.setNodeValue(aNewValue);
    return nodeValue;
  }

  @Override
  public Node getNode()
  {
    return mNode;
  }
}
