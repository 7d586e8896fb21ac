/*
 * Change carrying the node whose value changed; DataNodeValueDependency matches it by node
 * identity.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.data.DataNode;

public class DataNodeValueChange implements DataChange {
	private final DataNode mDataNode;

	public DataNodeValueChange(DataNode dataNode) {
		mDataNode = dataNode;
	}

	@Override
	public DataNode getDataNode() {
		return mDataNode;
	}

}
