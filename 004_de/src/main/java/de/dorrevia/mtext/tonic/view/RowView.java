/*
 * Represents a table row whose children are cells laid out left to right, and routes visitors to
 * the row callbacks while recording whether the row belongs to a header or footer.
 */
package de.dorrevia.mtext.tonic.view;

import java.util.Map;

public class RowView extends BoxView<CellView> {
	private boolean mIsHeaderOrFooter;

	RowView(ParentedView aParent) {
		super(aParent, Direction.LEFT_TO_RIGHT);
	}

	@Override
	public ViewVisitorResult startVisit(ViewVisitor aVisitor, Map aUserData) {
		return aVisitor.visitRowStart(this, aUserData);
	}

	@Override
	public ViewVisitorResult endVisit(ViewVisitor aVisitor, ViewVisitorResult aResult) {
		return aVisitor.visitRowEnd(this, aResult);
	}

	public boolean isHeaderOrFooter() {
		return mIsHeaderOrFooter;
	}

	public void setIsHeaderOrFooter(boolean aValue) {
		mIsHeaderOrFooter = aValue;
	}

	@Override
	public boolean isRtl() {
		// The constructor sets LEFT_TO_RIGHT, so the row reports RTL only after its direction has
		// been changed.
		if (getDirection() == Direction.RIGHT_TO_LEFT) {
			return true;
		}
		return false;
	}

	@Override
	protected int getReverseLeftPosition(int from, int to) {
		// When the whole row is reversed, the left offset is the space to the right of the last
		// child. For example, a width of 500 and a last child maxX of 420 give 80.
		if (from == 0 && to == getChildCount()) {
			return  this.getWidth() - this.getChild(to - 1).getMaxX();
		}
		return super.getReverseLeftPosition(from, to);
	}
}
