/*
 * Resolves a DataNodeHandle to its DataNode; freezeCurrentUser does nothing unless overridden.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.DataNode;

public interface DataNodeHandleResolver {
	public DataNode resolve(DataNodeHandle handle);
	
	public default void freezeCurrentUser() {
		
	}
}
