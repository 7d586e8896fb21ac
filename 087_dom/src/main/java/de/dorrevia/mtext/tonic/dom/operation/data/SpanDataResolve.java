/*
 * Data record for resolving span data, with no fields beyond the inherited flag and positions.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class SpanDataResolve extends AbstractOperationData {

	public SpanDataResolve(boolean inverted, TreePosition position, TreePosition instance) {
		super(inverted, position, instance);
	}

}
