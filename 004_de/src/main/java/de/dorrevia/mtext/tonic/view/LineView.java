package de.dorrevia.mtext.tonic.view;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LineView extends BoxView {

	LineView(ParentedView parent) {
		super(parent, Direction.LEFT_TO_RIGHT);
	}

	@Override
	public ViewVisitorResult startVisit(ViewVisitor handler, Map renderInfo) {
		return handler.visitLineStart(this, renderInfo);
	}
	
	@Override
	public ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) {
		return handler.visitLineEnd(this, currentResult);
	}
	
	@Override
	public ViewCleanup createCleanupContext() {
		return new ViewCleanup.LineViewCleanup();
	}

	/**
	 * Gets the nearest sibling of the given child which is a content view.
	 */
	public ContentView getSiblingContentView(ParentedView child) {
		// The search looks left, then right, at growing distances, so on a tie the left neighbour
		// wins.
		int childIndex = getChildIndex(child);
		int viewCount = getChildCount();
		
		// go left or right decending in depth of tree until any direction could
		// be explored
		for (int offset = 1;; offset++) {
			if (childIndex >= offset) {
				child = getChild(childIndex - offset);
				if (child instanceof ContentView) {
					return (ContentView) child;
				}
			}

			if ((childIndex + offset) < viewCount) {
				child = getChild(childIndex + offset);
				if (child instanceof ContentView) {
					return (ContentView) child;
				}
			} else if (childIndex < offset) {
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the numbering view if this line view has one, otherwise returns
	 * null.
	 */
	public NumberingView getNumberingView() {
		for (Object view : getChildren()) {
			if (view instanceof NumberingView) {
				return (NumberingView) view;
			}
		}
		return null;
	}

	@Override
	public void stretchChildrenVertically(Set stretchedViews, int lineHeightDifference, HashMap images) {
	}
	
	@Override
	public boolean isRtl() {
		if (getDirection() == Direction.RIGHT_TO_LEFT) {
			return true;
		}
		return false;
	}
}
