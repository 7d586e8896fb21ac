/*
 * A text-deletion record of the same shape as SpanDeleteText, a distinct subtype that lets the end
 * case be told apart by type.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class SpanDeleteEnd extends SpanDeleteText {

	public SpanDeleteEnd(boolean inverted, TreePosition position, TreePosition instance, int length,
			boolean backspace) {
		super(inverted, position, instance, length, backspace);
	}

}
