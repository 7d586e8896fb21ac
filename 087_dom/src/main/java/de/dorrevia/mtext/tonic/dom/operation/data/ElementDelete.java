/*
 * Data record for deleting an element, with no fields beyond the inherited flag and positions.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class ElementDelete extends AbstractOperationData {

	public ElementDelete(boolean inverted, TreePosition position, TreePosition instance) {
		super(inverted, position, instance);
	}

}
