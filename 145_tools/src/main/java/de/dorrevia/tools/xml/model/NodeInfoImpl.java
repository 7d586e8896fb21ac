/*
 * Pairs a required node declaration with an XML node and answers label, icon and tooltip requests
 * by handing that node to the declaration's GUI info.
 */
package de.dorrevia.tools.xml.model;

import org.w3c.dom.Node;

public abstract class NodeInfoImpl implements INodeInfo
{
  private INodeDeclaration mNodeDeclaration;
  private Node mXmlNode;

  /**
   * Constructor of this class
   * 
   * @param aNodeDeclaration the node declaration, must not be <code>null</code>
   * @param aNode the XML node
   */
  public NodeInfoImpl(INodeDeclaration aNodeDeclaration, Node aNode)
  {
    if (aNodeDeclaration == null)
    {
      throw new IllegalArgumentException("Argument aNodeDeclaration must be not null!");
    }

    mNodeDeclaration = aNodeDeclaration;
    // The node is stored without a check and passed as-is to the GUI info calls.
    mXmlNode = aNode;
  }

  @Override
  public INodeGuiInfo getGuiInfo()
  {
    return mNodeDeclaration.getGuiInfo();
  }

  @Override
  public Node getNode()
  {
    return mXmlNode;
  }

  @Override
  public INodeDeclaration getNodeDeclaration()
  {
    return mNodeDeclaration;
  }

  @Override
  public String getLabel()
  {
    // Each display lookup asks the GUI info with the stored node, so results can differ per node
    // for the same declaration.
    Node node = getNode();
    INodeGuiInfo guiInfo = getGuiInfo();
    String label = guiInfo.getLabel(node);
    return label;
  }

  @Override
  public String getIconResource()
  {
    Node node = getNode();
    INodeGuiInfo guiInfo = getGuiInfo();
    String label = guiInfo.getIconResource(node);
    return label;
  }

  @Override
  public String getTooltipText()
  {
    Node node = getNode();
    INodeGuiInfo guiInfo = getGuiInfo();
    String label = guiInfo.getToolTipText(node);
    return label;
  }
}
