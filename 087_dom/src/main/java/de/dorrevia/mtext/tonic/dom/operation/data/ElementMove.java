/*
 * Data record for moving an element, adding to the inherited fields a second position that is the
 * destination of the move.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class ElementMove extends AbstractOperationData {

	private final TreePosition mNewPosition;

	public ElementMove(boolean inverted, TreePosition position, TreePosition instance, TreePosition newPosition) {
		super(inverted, position, instance);
		mNewPosition = newPosition;
	}

	public TreePosition getNewPosition() {
		return mNewPosition;
	}

}
