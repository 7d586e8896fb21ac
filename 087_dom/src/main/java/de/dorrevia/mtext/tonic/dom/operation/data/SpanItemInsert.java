/*
 * Data record for inserting a span item at an item index; the constructor takes a list but keeps
 * only its first element, and getValue wraps that one item again.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

import java.util.Collections;
import java.util.List;

public class SpanItemInsert extends AbstractOperationData {

	private final SpanItem mValue;
	private final int mItemIndex;

	public SpanItemInsert(boolean inverted, TreePosition position, TreePosition instance, List<SpanItem> value,
			int itemIndex) {
		super(inverted, position, instance);
		// An empty list makes get(0) throw, and any further items are dropped.
		mValue = value.get(0);
		mItemIndex = itemIndex;
	}

	public Iterable<SpanItem> getValue() {
		return Collections.singletonList(mValue);
	}

	public SpanItem getSpanItem() {
		return mValue;
	}

	public int getItemIndex() {
		return mItemIndex;
	}
}
