/*
 * Tree node holding only a node type and a changeable description. It passes null for the other
 * two values the TreeNode constructor takes and exposes the description through
 * IDescriptionTreeNode.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

public class InsertionPointDescriptionNode extends TreeNode implements TreeNode.IDescriptionTreeNode
{
  private String mDescription;

  public InsertionPointDescriptionNode(NodeType type, String description)
  {
    super(type,
      null,
      null);
    mDescription = description;
  }

  public void setDescription(String description)
  {
    mDescription = description;
  }

  public String getDescription()
  {
    return mDescription;
  }
}
