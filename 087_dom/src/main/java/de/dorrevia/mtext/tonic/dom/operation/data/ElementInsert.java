/*
 * Data record for inserting an element: besides the inherited flag and positions it holds the
 * element to insert and the child index it goes to.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class ElementInsert extends AbstractOperationData {

	private final int mChildIndex;
	private final AbstractElement mValue;

	public ElementInsert(boolean inverted, TreePosition position, TreePosition instance, int childIndex,
			AbstractElement value) {
		super(inverted, position, instance);
		mChildIndex = childIndex;
		mValue = value;
	}

	public int getChildIndex() {
		return mChildIndex;
	}

	public AbstractElement getValue() {
		return mValue;
	}

}
