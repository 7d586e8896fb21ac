package de.dorrevia.tools.xml.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;

/**
 * A class representing a single XML node in a content model. These objects are organized in a tree to define the content
 * model.
 * 
 */
public class TreeNodeDeclaration implements ITreeNodeDeclaration
{

  private final INodeDeclaration mNodeDeclaration;
  private final ITreeNodeDeclaration mParent;
  private final List<ITreeNodeDeclaration> mChildren = new ArrayList<ITreeNodeDeclaration>();

  /**
   * Construct a <code>TreeNodeDeclaration</code> given the node declaration it represents, and
   * its parent.
   * 
   * @param aNodeDeclaration
   *          The NodeDeclaration that this instance represents. Must not be <code>null</code>.
   * @param aParent
   *          This node's parent. May be <code>null</code>.
   */
  public TreeNodeDeclaration(INodeDeclaration aNodeDeclaration, ITreeNodeDeclaration aParent)
  {
    mNodeDeclaration = aNodeDeclaration;
    mParent = aParent;

    // The child registers itself with its parent. mParent must already be assigned, because
    // AddChild checks that the child's getParent() is this node.
    if (mParent != null)
    {
      mParent.AddChild(this);
    }
  }

  @Override
  public List<ITreeNodeDeclaration> getChildren()
  {
    // This is the live list, so additions made through it skip the parent check.
    return mChildren;
  }

  @Override
  public void AddChild(ITreeNodeDeclaration nodeDeclaration)
  {
    ITreeNodeDeclaration parent = nodeDeclaration.getParent();
    // Identity comparison, since equals is not overridden. The same child added twice appears
    // twice.
    if (!equals(parent))
    {
      throw new RuntimeException();
    }
    mChildren.add(nodeDeclaration);
  }

  @Override
  public ITreeNodeDeclaration getParent()
  {
    return mParent;
  }

  @Override
  public boolean hasChild()
  {
    if (mChildren.size() > 0)
    {
      return true;
    }
    return false;
  }

  public CMNode getCMNode()
  {
    return mNodeDeclaration.getCMNode();
  }

  public INodeGuiInfo getGuiInfo()
  {
    return mNodeDeclaration.getGuiInfo();
  }

  public String getName()
  {
    return mNodeDeclaration.getName();
  }

  public int getType()
  {
    return mNodeDeclaration.getType();
  }

  public boolean hasValue()
  {
    return mNodeDeclaration.hasValue();
  }

  public boolean isRequired()
  {
    return mNodeDeclaration.isRequired();
  }

  @Override
  public String toString()
  {
    // Includes the parent's toString, which in turn recurses up to the root.
    String result = "TreeNodeDeclaration(NodeDeclaration: " + mNodeDeclaration.toString()
        + ", Parent: " + mParent + ", Children: " + mChildren.size() + ")";
    return result;
  }

  public String getDefaultValue()
  {
    return mNodeDeclaration.getDefaultValue();
  }

  public boolean isFixed()
  {
    return mNodeDeclaration.isFixed();
  }

  @Override
  public INodeDeclaration getBaseNodeDeclaration()
  {
    return mNodeDeclaration;
  }

}
