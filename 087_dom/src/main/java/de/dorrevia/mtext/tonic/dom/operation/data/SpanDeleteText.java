/*
 * Data record for deleting text in a span, holding the length to delete and a backspace flag next
 * to the inherited flag and positions.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class SpanDeleteText extends AbstractOperationData {

	private final int mLength;
	private final boolean mBackspace;

	public SpanDeleteText(boolean inverted, TreePosition position, TreePosition instance, int length,
			boolean backspace) {
		super(inverted, position, instance);
		mLength = length;
		mBackspace = backspace;
	}

	public int getLength() {
		return mLength;
	}

	public boolean isBackspace() {
		return mBackspace;
	}

}
