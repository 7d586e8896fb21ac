package de.dorrevia.mtext.tonic.data.provisioning;

import java.util.ArrayList;
import java.util.List;

/**
 * Result node returned from execution of data provisioning.
 */
public class DataProvisioningResultNode
{
  private final String mName;

  /**
   * Value of this node. May be <code>null</code>.
   */
  private final String mValue;

  /**
   * Child nodes
   */
  private final List<DataProvisioningResultNode> mChildren = new ArrayList<>();

  /**
   * Creates result node.
   *
   * @param name
   * @param value
   * @param children
   */
  public DataProvisioningResultNode(String name, String value, Iterable<DataProvisioningResultNode> children)
  {
    mName = name;
    mValue = value;
    // A null children argument means no children. The given nodes are copied into this node's own
    // list, so later changes to that iterable are not seen here.
    if (children != null)
    {
      for (DataProvisioningResultNode resultNode : children)
        mChildren.add(resultNode);
    }
  }

  /**
   * Gets name of this node.
   *
   * @return node name
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Gets value of this node or <code>null</code> if the node has no direct value.
   *
   * @return Value of this node.
   */
  public String getValue()
  {
    return mValue;
  }

  /**
   * Returns the internal list itself, so nodes added later through add are visible to earlier
   * callers.
   */
  public Iterable<DataProvisioningResultNode> getChildren()
  {
    return mChildren;
  }

  public void add(DataProvisioningResultNode child)
  {
    mChildren.add(child);
  }
}
