/*
 * Dependency on one node's value: after the base checks, only a change to that exact node
 * interferes.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.data.DataNode;

public class DataNodeValueDependency extends DataNodeDependency {

	public DataNodeValueDependency(DataNode dataNode) {
		super(dataNode);
	}

	@Override
	public boolean interferesWith(DataChange change) {
		if (super.interferesWith(change)) {
			return true;
		}

		final DataNode dataNode = change.getDataNode();
		// Identity comparison. A change that carries no node gives null here.
		return dataNode == mDataNode;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("value(").append(mDataNode).append(")");
		return builder.toString();
	}

}
