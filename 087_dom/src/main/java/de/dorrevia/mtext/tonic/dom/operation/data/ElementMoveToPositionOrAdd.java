/*
 * Data record that adds a new position to the inherited fields, the target for moving or adding an
 * element; its shape matches the plain move record.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class ElementMoveToPositionOrAdd extends AbstractOperationData {

	private final TreePosition mNewPosition;

	public ElementMoveToPositionOrAdd(boolean inverted, TreePosition position, TreePosition instance,
			TreePosition newPosition) {
		super(inverted, position, instance);
		mNewPosition = newPosition;
	}

	public TreePosition getNewPosition() {
		return mNewPosition;
	}

}
