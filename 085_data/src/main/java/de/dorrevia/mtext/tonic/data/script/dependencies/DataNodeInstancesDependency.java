/*
 * Dependency on every node that has the same definition and the same parent as the given node.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.data.DataNode;

public class DataNodeInstancesDependency extends DataNodeDependency {

	public DataNodeInstancesDependency(DataNode dataNode) {
		super(dataNode);
	}

	@Override
	public boolean interferesWith(DataChange change) {
		if (super.interferesWith(change)) {
			return true;
		}

		final DataNode dataNode = change.getDataNode();
		if (dataNode == null) {
			return false;
		}
		// After the base checks, a change interferes if its node has the same parent and the same
		// definition, both compared by identity. Changes that carry no node never match here.
		return dataNode.getParent() == mDataNode.getParent() &&
				dataNode.getDefinition() == mDataNode.getDefinition();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("instances(").append(mDataNode).append(")");
		return builder.toString();
	}

}
