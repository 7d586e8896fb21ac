/*
 * A dependency on a node's instances. Besides the base rules, any change to a node with the same
 * parent and the same definition object counts as interfering, both compared by identity.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.data.DataNode;

/**
 * A dependency to a collection (set of instances) into a DataNode
 */
public class DataNodeInstancesDependency extends DataNodeDependency
{
  public DataNodeInstancesDependency(DataNode dataNode) {
    super(dataNode);
  }

  @Override
  public boolean interferesWith(DataChange change) {
    if (super.interferesWith(change)) { return true; }
    DataNode dataNode = change.getDataNode();
    // A change that carries no node cannot match a sibling here.
    if (dataNode == null) { return false; }
    if (dataNode.getParent() == mDataNode.getParent() && dataNode.getDefinition() == mDataNode.getDefinition()) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("instances(").append(mDataNode).append(")");
    return builder.toString();
  }
}
