/*
 * Base for dependencies on a single data node, identified by node identity together with the
 * concrete subclass. interferesWith matches published nodes by definition name and also reports
 * computed nodes that are still pending. getTransitiveDependencies lets Dependencies follow the
 * chain to what such a node depends on, and reset clears the node's computed state.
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

public abstract class DataNodeDependency implements Dependency {
	protected final DataNode mDataNode;

	protected DataNodeDependency(DataNode dataNode) {
		// A reference is replaced by its root resolved target when one exists, so dependencies
		// built from the reference and from the target compare equal.
		if (dataNode instanceof DataNodeRef) {
			DataNode ref = ((DataNodeRef) dataNode).getRootResolvedReference();
			if (ref != null) {
				dataNode = ref;
			}
		}
		mDataNode = dataNode;
	}

	@Override
	public Set<Dependency> getTransitiveDependencies() {
		final AbstractDataNodeDef definition = mDataNode.getDefinition();
		Set<Dependency> result = null;
		
		if (definition.isComputed()) {
			Dependencies deps = mDataNode.getDataContainer().getHost().getDependencies();
			result = deps.get(mDataNode);
		}
		
		final DataNode computedBy = mDataNode.getComputedBy();
		if (computedBy != null) {
			final DataNodeInstancesDependency computedByDependency = new DataNodeInstancesDependency(computedBy);
			// A new set is built instead of adding to result, because result is the set
			// Dependencies holds for this node and adding to it would change that node's recorded
			// dependencies.
			if (result != null && !result.isEmpty()) {
				final Set<Dependency> deps = new HashSet<>();
				deps.add(computedByDependency);
				deps.addAll(result);
				result = deps;
			} else {
				result = Collections.singleton(computedByDependency);
			}
		}
	
		// Returns null when the node is neither computed nor computed by another node.
		// Dependencies treats null like an empty set.
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Note: different classes representing a dependency for the same data node must be treated differently.
		result = prime * result + getClass().hashCode();
		// The identity hash matches the == test in equals. value(n) and instances(n) for the same
		// node still differ because their classes differ.
		result = prime * result + System.identityHashCode(mDataNode);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DataNodeDependency)) {
			return false;
		}
		DataNodeDependency other = (DataNodeDependency) obj;
		if (getClass() != other.getClass()) {
			return false;
		}
		if (mDataNode != other.mDataNode) {
			return false;
		}
		return true;
	}

	@Override
	public boolean interferesWith(DataChange change) {
		final AbstractDataNodeDef definition = mDataNode.getDefinition();

		// Published nodes are matched by the name of their definition rather than by node identity.
		if (change.getDataNode() != null) {
			final AbstractDataNodeDef changeDef = change.getDataNode().getDefinition();		
			if (changeDef instanceof DataNodeDef && definition instanceof DataNodeDef &&
					((DataNodeDef) changeDef).isPublished() &&
					((DataNodeDef) definition).isPublished() &&
					changeDef.getName().equals(definition.getName()))
			{
				return true;
			}
		}

		// This test ignores the change. It is true for a computed node that is not yet computed
		// and for which isNotValueChanged holds, unless a child requires the JVM and the code is
		// not running on it.
		return definition.isComputed() && !mDataNode.getAlreadyComputed() && mDataNode.isNotValueChanged()
				&& (!definition.hasRequiresJVMChild() || PlatformProvider.isOnJVM());
	}

	@Override
	public void reset() {
		mDataNode.doResetComputed();
	}

	public DataNode getDataNode() {
		return mDataNode;
	}

}
