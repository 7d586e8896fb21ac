/*
 * Data record for copying one span item to a new position, with a marker-target flag and an index
 * in the target. Although one constructor accepts a list, only a single item is stored, and
 * getValue rebuilds a list of at most one.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;

import java.util.Collections;
import java.util.List;

public class SpanItemCopy extends AbstractOperationData {

	private final SpanItem mItem;
	private final TreePosition mNewPosition;
	private final boolean mMarkerTarget;
	private final int mNewIndex;

	public SpanItemCopy(boolean inverted, TreePosition position, TreePosition instance, SpanItem item,
			TreePosition newPosition, boolean markerTarget, int newIndex) {
		super(inverted, position, instance);
		mItem = item;
		mNewPosition = newPosition;
		mMarkerTarget = markerTarget;
		mNewIndex = newIndex;
	}

	public SpanItemCopy(boolean inverted, TreePosition position, TreePosition instance, List<SpanItem> value,
			TreePosition newPosition, boolean markerTarget, int newIndex) {
		super(inverted, position, instance);
		// A null or empty list stores null; otherwise only the first element is kept, so [a, b]
		// keeps a.
		mItem = value == null ? null : (value.size() > 0 ? value.get(0) : null);
		mNewPosition = newPosition;
		mMarkerTarget = markerTarget;
		mNewIndex = newIndex;
	}
	
	public SpanItem getItem() {
		return mItem;
	}

	public List<SpanItem> getValue() {
		// A missing item yields the raw empty list, so callers get an empty list rather than a
		// list holding null.
		return mItem == null ? Collections.EMPTY_LIST : Collections.singletonList(mItem);
	}

	public TreePosition getNewPosition() {
		return mNewPosition;
	}

	public boolean isMarkerTarget() {
		return mMarkerTarget;
	}

	public int getNewIndex() {
		return mNewIndex;
	}
}
