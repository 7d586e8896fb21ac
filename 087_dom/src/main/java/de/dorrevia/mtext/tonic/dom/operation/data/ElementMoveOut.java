/*
 * Data record for moving an element out, with no fields beyond the inherited flag and positions.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class ElementMoveOut extends AbstractOperationData {

	public ElementMoveOut(boolean inverted, TreePosition position, TreePosition instance) {
		super(inverted, position, instance);
	}

}
