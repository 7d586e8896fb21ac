/*
 * Dependency collector keyed by a data node, which it also keeps so callers can get the node back
 * with its type.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.data.DataNode;

public class DataNodeDependenciesCollector extends DependenciesCollector {
	private final DataNode mDataNode;

	public DataNodeDependenciesCollector(DataNode dataNode, Dependencies dependencies) {
		super(dataNode, dependencies);
		mDataNode = dataNode;
	}

	public DataNode getDataNode() {
		return mDataNode;
	}

}
