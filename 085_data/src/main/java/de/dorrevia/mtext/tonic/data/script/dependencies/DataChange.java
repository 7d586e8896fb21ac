package de.dorrevia.mtext.tonic.data.script.dependencies;

import de.dorrevia.mtext.tonic.data.DataNode;

/**
 * Marker for the different kinds of data changes that dependencies are checked against.
 */
public interface DataChange {
	/**
	 * Returns the changed data node, or null if the change does not concern a single node.
	 */
	default DataNode getDataNode() {
		// This default suits changes such as PublishedDataChange, which concern no single node.
		return null;
	}

}
