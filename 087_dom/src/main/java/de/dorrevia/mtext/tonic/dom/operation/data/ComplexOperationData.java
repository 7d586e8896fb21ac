/*
 * Data record for a composite operation, holding the records of its child operations in a list
 * that is stored as passed and exposed only as an Iterable.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

import java.util.List;

public class ComplexOperationData extends AbstractOperationData {

	private final List<AbstractOperationData> mChildren;

	public ComplexOperationData(boolean inverted, TreePosition position, TreePosition instance,
			List<AbstractOperationData> children) {
		super(inverted, position, instance);
		mChildren = children;
	}

	public Iterable<AbstractOperationData> getChildren() {
		return mChildren;
	}

}
