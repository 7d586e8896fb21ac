package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;

/**
 * A {@link IDataNodeObject} represents a {@link DataNode} within a multiple list, which itself is no list element.
 * 
 */
public class MultipleDataNodeParentObject extends AbstractDataNodeObject<DataNode> {
	/**
	 * Create a new MultipleDataNodeParentObject.
	 * 
	 * @param dataNode
	 *            object this object represents
	 * @param absent
	 *            true denotes, that this object references a {@link PartRef} that is not linked into the root part.
	 */
	public MultipleDataNodeParentObject(DataNode dataNode, DataInstance dataInstance, AbstractDataNodeObject parent, boolean absent) {
		// The absent flag is passed through, whereas list items always pass false.
		super(dataNode, dataInstance, parent, absent);
	}

	/**
	 * Always null, because this node only groups list elements and has no value of its own.
	 */
	public Object getValue() {
		// must not be called, this object represents no list instance / element
		return null;
	}
}
