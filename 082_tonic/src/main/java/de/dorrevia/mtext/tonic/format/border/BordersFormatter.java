/*
 * Lays out the border and background boundaries held in a register and, when given a view factory,
 * executes them into a new border box view. formatBox processes the buffer, merges top/bottom and
 * left/right boundaries, adds active other boundaries, then computes intersections, extensions and
 * segments on the position-sorted list. It gives each segment-less boundary a single segment and
 * stores the list, sorted by width, as final. Execution grows the border box and its parent
 * downward when a bottom boundary reaches past them.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.format.configuration.BorderBoxContext;
import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BordersFormatter {
	
	/**
	 * Replaced on each formatBox call; getIntersections returns the one from the last call.
	 */
	private Intersections mIntersections;

	public void format(FormattableBoundariesRegister boundariesRegister, ViewFactory factory) {
		format(boundariesRegister, true, factory);
	}
	
	public void format(FormattableBoundariesRegister boundariesRegister) {
		format(boundariesRegister, false, null);
	}
	
	private void format(FormattableBoundariesRegister boundariesRegister, boolean executeBoundaries, ViewFactory factory) {
		// An empty register returns before formatBox, so its final list is left as it was.
		if (boundariesRegister.isEmpty())
			return;
		formatBox(boundariesRegister);
		if (executeBoundaries) {
			Collection<BoundaryCommand> finalBoundaries = boundariesRegister.getFinal();
			if (finalBoundaries.isEmpty())
				return;
			initializeBorderBoxView(boundariesRegister, factory);
			BorderBoxView borderBoxView = boundariesRegister.getBorderBoxView();
			Point size = borderBoxView.getSize();
			// With no size, maxBottom is -1 and no growth happens.
			int maxBottom = size==null ? -1 : size.getY();
			BorderBoxContext boundaryExecutionContext = new BorderBoxContext(factory, borderBoxView);
			for (BoundaryCommand boundary : finalBoundaries) {
				boundary.execute(boundaryExecutionContext);
				// Example: with size 200x100, a position-update bottom boundary at top 98 with
				// height 4 gives y=102, so both the view and its parent become 200x102.
				if (size!=null && boundary.isPositionUpdateCandidate() && Orientation.BOTTOM.equals(boundary.getOrientation())) {
					int y = boundary.getTop() + boundary.getHeight();
					if (y>maxBottom) {
						size = Point.valueOf(size.getX(),y);
						borderBoxView.setSize(size);
						boundariesRegister.getBorderBoxParent().setSize(size);
						maxBottom = y;
					}
				}
			}
		}
	}
	
	/**
	 * The border box is appended to the parent at the origin and takes the parent's full size.
	 */
	private void initializeBorderBoxView(FormattableBoundariesRegister boundariesRegister, ViewFactory factory) {
		BoxView borderBoxParent = boundariesRegister.getBorderBoxParent();
		BorderBoxView borderBoxView = factory.appendBorderBox(borderBoxParent, borderBoxParent.getDirection());
		borderBoxView.setPosition(Point.ZERO);
		borderBoxView.setSize(borderBoxParent.getSize());
		boundariesRegister.setBorderBoxView(borderBoxView);
	}
	
	private void formatBox(FormattableBoundariesRegister register) {
		mIntersections = new  Intersections();
		register.processBuffer();
		ArrayList<BoundaryCommand> targetBoundaries = new ArrayList<>();
		
		ParallelBoundariesMerge intervalsMerge = new ParallelBoundariesMerge();
		intervalsMerge.merge(targetBoundaries, register.getTop(), register.getBottom());
		intervalsMerge.merge(targetBoundaries, register.getLeft(), register.getRight());
		
		for (BoundaryCommand boundary : register.getOther())
			if (boundary.isActive())
				targetBoundaries.add(boundary);
			
		Collections.sort(targetBoundaries,new BoundaryCommand.BoundaryPositionComparator());
		mIntersections.findBoundariesIntersection(targetBoundaries);
		intervalsMerge.postMergePositionUpdate(targetBoundaries);
		
		mIntersections.boundariesExtension();
		mIntersections.calculateIntersectionSegments();
		
		soloBoundarySegmentCalculation(targetBoundaries);
		Collections.sort(targetBoundaries,new BoundaryCommand.BoundaryWidthComparator());
		register.setFinal(targetBoundaries);
	}
	
	
	private void soloBoundarySegmentCalculation(Collection<BoundaryCommand> boundaries) {
		for (BoundaryCommand boundary : boundaries) {
			if (boundary.getLineSegments().isEmpty()) {
				boundary.addSingleSegment();
			}
		}
	}
	
	Intersections getIntersections() {
		return mIntersections;
	}
}
