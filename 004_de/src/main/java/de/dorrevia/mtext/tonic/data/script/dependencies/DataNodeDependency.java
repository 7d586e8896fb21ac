/*
 * Base for dependencies on a data node. It pins the node, following a reference to its root
 * target, and bases identity on the subclass plus the node's identity. It decides whether a
 * DataChange invalidates the dependency. getTransitiveDependencies feeds the dependency walk with
 * the next level: the node's recorded dependencies when it is computed, plus an instances
 * dependency on its computing node. reset clears the node's computed state.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.PlatformProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An abstract base class for a dependency to a DataNode
 */
public abstract class DataNodeDependency implements Dependency
{
  protected final DataNode mDataNode;

  protected DataNodeDependency(DataNode dataNode)
  {
    // A reference is replaced by its root-resolved target, so dependencies on a reference and on
    // its target compare equal. If resolution gives null, the reference itself is kept.
    if (dataNode instanceof DataNodeRef) 
    { 
      DataNode ref = ((DataNodeRef) dataNode).getRootResolvedReference();
      if (ref != null) { dataNode = ref; }
    }
    mDataNode = dataNode;
  }

  /**
   * Returns null when the node is not computed and has no computing node. When both sources are
   * present, a new HashSet merges them instead of adding to the set from deps.get, which is the
   * set stored in Dependencies.
   */
  public Set<Dependency> getTransitiveDependencies() {
    AbstractDataNodeDef definition = mDataNode.getDefinition();
    Set<Dependency> result = null;
    if (definition.isComputed()) {
      Dependencies deps = mDataNode.getDataContainer().getHost().getDependencies();
      result = deps.get(mDataNode);
    }
    DataNode computedBy = mDataNode.getComputedBy();
    if (computedBy != null) {
      DataNodeInstancesDependency computedByDependency = new DataNodeInstancesDependency(computedBy); 
      if (result == null || result.isEmpty()) { result = Collections.singleton(computedByDependency); }
      else {
        Set<Dependency> deps = new HashSet<>();
        deps.add(computedByDependency);
        deps.addAll(result);          
        result = deps;
      }
    }
    return result;
  }

  /**
   * Hashes the node by identity to match equals, which compares nodes with == and requires the
   * exact same subclass.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + getClass().hashCode();
    result = prime * result + System.identityHashCode(mDataNode);
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) { return true; }
    if (!(obj instanceof DataNodeDependency)) { return false; }
    DataNodeDependency other = (DataNodeDependency) obj;
    if (getClass() != other.getClass()) { return false; }
    if (mDataNode != other.mDataNode) { return false; }
    return true;
  }

  /**
   * Interferes in either of two cases. The first is when the changed node and this node both have
   * published DataNodeDefs with equal names. The second is when this node is computed, not yet
   * computed and reports its value as unchanged, unless its definition requires a JVM child while
   * the code is not running on a JVM.
   */
  public boolean interferesWith(DataChange change)
  {
    AbstractDataNodeDef definition = mDataNode.getDefinition();
    if (change.getDataNode() != null) {
      AbstractDataNodeDef changeDef = change.getDataNode().getDefinition();
      if (changeDef instanceof DataNodeDef 
          && definition instanceof DataNodeDef
          && ((DataNodeDef) changeDef).isPublished()
          && ((DataNodeDef) definition).isPublished()
          && changeDef.getName().equals(definition.getName())) 
      { return true; }
    }
    if (definition.isComputed() 
        && !mDataNode.getAlreadyComputed() 
        && mDataNode.isNotValueChanged() 
        && (!definition.hasRequiresJVMChild() || PlatformProvider.isOnJVM())) 
    { return true; }
    return false;
  }

  public void reset() {
    mDataNode.doResetComputed();
  }

  public DataNode getDataNode() { return mDataNode; }
}
