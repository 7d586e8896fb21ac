/*
 * A dependency on one node's value. Besides the base rules, a change interferes only when it
 * targets exactly this node, compared by identity after the constructor's reference resolution.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.data.DataNode;

/**
 * A dependency to the value of a DataNode
 */
public class DataNodeValueDependency extends DataNodeDependency
{
  public DataNodeValueDependency(DataNode dataNode) {
    super(dataNode);
  }

  @Override
  public boolean interferesWith(DataChange change) {
    if (super.interferesWith(change)) { return true; }
    DataNode dataNode = change.getDataNode();
    if (dataNode == mDataNode) { return true; }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("value(").append(mDataNode).append(")");
    return builder.toString();
  }
}
