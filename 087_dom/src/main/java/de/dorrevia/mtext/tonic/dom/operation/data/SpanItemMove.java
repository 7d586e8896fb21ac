/*
 * Data record for moving a span item that holds both ends of the move: the target parent position,
 * index and marker flag, and the matching original parent position, index and marker flag. The
 * inherited position and instance stay beside these, and all fields are fixed in the constructor.
 */
package de.dorrevia.mtext.tonic.dom.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;

public class SpanItemMove extends AbstractOperationData {

	private final TreePosition mTargetParent;
	private final int mTargetIndex;
	private final boolean mTargetParentIsMarker;
	private final TreePosition mOriginalParent;
	private final int mOriginalIndex;
	private final boolean mOriginaParentIsMarker;

	public SpanItemMove(boolean inverted, TreePosition position, TreePosition instance,
			TreePosition targetParent, int targetIndex, boolean targetParentIsMarker,
			TreePosition originalParent, int originalIndex, boolean originaParentIsMarker) {
		super(inverted, position, instance);
		mTargetParent = targetParent;
		mTargetIndex = targetIndex;
		mTargetParentIsMarker = targetParentIsMarker;
		mOriginalParent = originalParent;
		mOriginalIndex = originalIndex;
		mOriginaParentIsMarker = originaParentIsMarker;
	}

	public TreePosition getTargetParent() {
		return mTargetParent;
	}

	public int getTargetIndex() {
		return mTargetIndex;
	}

	public boolean isTargetParentIsMarker() {
		return mTargetParentIsMarker;
	}

	public TreePosition getOriginalParent() {
		return mOriginalParent;
	}

	public int getOriginalIndex() {
		return mOriginalIndex;
	}

	public boolean isOriginaParentIsMarker() {
		return mOriginaParentIsMarker;
	}

}
