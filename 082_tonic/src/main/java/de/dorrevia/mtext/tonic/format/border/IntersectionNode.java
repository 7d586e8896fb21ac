/*
 * Represents one point where boundary lines meet and assigns each boundary meeting there a role as
 * the top, bottom, left or right arm. registerBoundaries fills the roles from pairs of boundaries
 * and sets extension flags. calculateLineSegmentsIntersection then joins each segment of a
 * multi-line boundary with the matching segment of a neighbouring arm, and boundariesExtension
 * lengthens the vertical or horizontal arms by half the widest crossing line. Neighbours are found
 * by going clockwise or anticlockwise round the four roles and skipping empty ones.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

public class IntersectionNode {
	
	private BoundaryCommand mTop;
	private BoundaryCommand mBottom;
	private BoundaryCommand mLeft;
	private BoundaryCommand mRight;
	/**
	 * Set when a horizontal boundary is a position-update candidate, which makes
	 * boundariesExtension adjust the top and bottom arms.
	 */
	private boolean mIsVerticalBoundariesExtension;
	private boolean mIsHorizontalBoundariesExtension;
	private final Map<Orientation, BoundaryCommand> mNodeBoundaries;
	
	public IntersectionNode() {
		mNodeBoundaries = new EnumMap<Orientation, BoundaryCommand>(Orientation.class);
	}
	
	public BoundaryCommand getNodeBoundary(Orientation orientation) {
		return mNodeBoundaries.get(orientation);
	}
	
	public void registerBoundaries(BoundaryCommand b1, BoundaryCommand b2) {
		assignBoundaryRole(b1, b2);
		assignBoundaryRole(b2, b1);
		conditionalBoundariesExtensionActivation(b1);
		conditionalBoundariesExtensionActivation(b2);
	}

	private void assignBoundaryRole(BoundaryCommand assignmentSubject, BoundaryCommand reference) {
		if (assignmentSubject.isHorizontal()) {
			// A horizontal boundary lying left of its partner becomes the left arm, otherwise the
			// right arm; e.g. lefts 100 and 200 make it LEFT. A later assignment to the same role
			// replaces the earlier one.
			if (assignmentSubject.getLeft() < reference.getLeft()) {
				mLeft = assignmentSubject;
				mNodeBoundaries.put(Orientation.LEFT, assignmentSubject);
			} else {
				mRight = assignmentSubject;
				mNodeBoundaries.put(Orientation.RIGHT, assignmentSubject);
			}
		} else {
			if (assignmentSubject.getTop() < reference.getTop()) {
				mTop = assignmentSubject;
				mNodeBoundaries.put(Orientation.TOP, assignmentSubject);
			} else {
				mBottom = assignmentSubject;
				mNodeBoundaries.put(Orientation.BOTTOM, assignmentSubject);
			}
		}
	}
	
	private void conditionalBoundariesExtensionActivation(BoundaryCommand command) {
		if (!mIsVerticalBoundariesExtension
				&& command.isHorizontal()
				&& command.isPositionUpdateCandidate()) {
			mIsVerticalBoundariesExtension = true;
		} else if (!mIsHorizontalBoundariesExtension
				&& command.getOrientation().isVertical()
				&& command.isPositionUpdateCandidate()) {
			mIsHorizontalBoundariesExtension = true;
		}
	}
	
	public void calculateLineSegmentsIntersection() {
		Iterator<BoundaryCommand> interator = getBoundariesIterator();

		BoundaryCommand boundary;
		while (interator.hasNext()) {
			boundary = interator.next();
			boundaryLineSegmentsCalculation(boundary, boundary.getLinesAmount());
		}
	}
	
	private void boundaryLineSegmentsCalculation(BoundaryCommand boundary, int linesAmount) {
		BoundaryCommand neighbour = null;
		for(int segmentIndex = 0; segmentIndex < linesAmount; segmentIndex++) {
			LineSegment boundarySegment = boundary.getNthSegmentFor(segmentIndex, linesAmount);
			
			// Single-line boundaries keep their one segment unchanged; only multi-line boundaries
			// are joined to a neighbour.
			if (linesAmount > 1) {
				// For 3 lines, segments 0 and 1 (below 1.5) go to the first-half neighbour and
				// segment 2 to the other.
				neighbour = getNeighbourBasedOnSegmentIndex(boundary, segmentIndex, linesAmount);
				boolean oppositeIndex = useOppositeIndex(boundary, neighbour);
				final int neighbourSegmentIndex;
				if (oppositeIndex) {
					// Left/bottom and top/right pairs mirror the index, so for 3 lines segment 0
					// joins the neighbour's segment 2.
					neighbourSegmentIndex = linesAmount - 1 - segmentIndex ;
				} else {
					neighbourSegmentIndex = segmentIndex;
				}
				LineSegment neighbourSegment = neighbour.getNthSegmentFor(neighbourSegmentIndex, linesAmount);
				
				Vector2D intersection = boundarySegment.intersectionCollinearAware(neighbourSegment);
				if (intersection != null) {
					// Each segment is updated at the meeting point using the other boundary's
					// extension width, so both lines end where they cross.
					boundarySegment.updateSegmentBy(intersection, neighbour.getSegmentExtensionWidth());
					neighbourSegment.updateSegmentBy(intersection, boundary.getSegmentExtensionWidth());
				}
			}
			
			boundary.addLineSegment(boundarySegment);
		}
	}
	
	private boolean useOppositeIndex(BoundaryCommand boundary, BoundaryCommand neighbour) {
		if (boundary.equals(mLeft) && neighbour.equals(mBottom))
			return true;
		
		if (boundary.equals(mBottom) && neighbour.equals(mLeft))
			return true;
		
		if (boundary.equals(mTop) && neighbour.equals(mRight))
			return true;
		
		if (boundary.equals(mRight) &&(neighbour.equals(mTop)))
			return true;
		
		return false;
	}
	
	BoundaryCommand getNeighbourBasedOnSegmentIndex(BoundaryCommand boundary, int segmentIndex, int linesAmount) {
		BoundaryCommand neighbour;
		// Top and right arms take the anticlockwise neighbour for the first half of their lines,
		// while bottom and left arms take the clockwise neighbour; the second half takes the
		// opposite one.
		if (segmentIndex < linesAmount / 2.0) {
			if(boundary.equals(mTop) || boundary.equals(mRight)) {
				neighbour = getAntiClockwiseNeighbour(boundary);
			} else {
				neighbour = getClockwiseNeighbour(boundary);
			}
		} else {
			if(boundary.equals(mTop) || boundary.equals(mRight)) {
				neighbour = getClockwiseNeighbour(boundary);
			} else {
				neighbour = getAntiClockwiseNeighbour(boundary);
			}
		}
		return neighbour;
	}
	
	
	private Iterator<BoundaryCommand> getBoundariesIterator() {
		return mNodeBoundaries.values().iterator();
	}

	public BoundaryCommand getClockwiseNeighbour(BoundaryCommand nodeBoundary) {
		BoundaryCommand result;
		if (nodeBoundary.equals(mTop)) {
			// Goes round in the order top, right, bottom, left, skipping roles that are empty; a
			// boundary that holds no role gets null.
			result = getFirstNotNull(mRight, mBottom, mLeft);
		} else if (nodeBoundary.equals(mRight)) {
			result = getFirstNotNull(mBottom, mLeft, mTop);
		} else if (nodeBoundary.equals(mBottom)) {
			result = getFirstNotNull(mLeft, mTop, mRight);
		} else if (nodeBoundary.equals(mLeft)) {
			result = getFirstNotNull(mTop, mRight, mBottom);
		} else {
			result = null;
		}
		return result;
	}
	
	public BoundaryCommand getAntiClockwiseNeighbour(BoundaryCommand nodeBoundary) {
		BoundaryCommand result;
		
		if (nodeBoundary.equals(mTop)) {
			result = getFirstNotNull(mLeft, mBottom, mRight);
		} else if (nodeBoundary.equals(mRight)) {
			result = getFirstNotNull(mTop, mLeft, mBottom);
		} else if (nodeBoundary.equals(mBottom)) {
			result = getFirstNotNull(mRight, mTop, mLeft);
		} else if (nodeBoundary.equals(mLeft)) {
			result = getFirstNotNull(mBottom, mRight, mTop);
		} else {
			result = null;
		}
		
		return result;
	}
	
	private BoundaryCommand getFirstNotNull(BoundaryCommand ... neighbours) {
		for (BoundaryCommand neighbour : neighbours) {
			if (neighbour != null) {
				return neighbour;
			}
		}
		return null;
	}

	public void boundariesExtension() {
		if (mIsVerticalBoundariesExtension) {
			// The top arm is lengthened and the bottom arm pulled back by half the wider
			// horizontal line, e.g. widths 40 and 60 give 30.
			int verticalShift = Math.max(
					getBoundaryWidth(mLeft),
					getBoundaryWidth(mRight)) / 2;
			extendSize(mTop, verticalShift);
			extendPosition(mBottom, -verticalShift);
		}
		
		if (mIsHorizontalBoundariesExtension) {
			int horizontalShift = Math.max(
					getBoundaryWidth(mTop),
					getBoundaryWidth(mBottom)) / 2;
			extendSize(mLeft, horizontalShift);
			extendPosition(mRight, -horizontalShift);
		}
		
	}
	
	private int getBoundaryWidth(BoundaryCommand boundary) {
		if (boundary != null) {
			return boundary.getLineWidthInMpt();
		}
		return 0;
	}
	
	private void extendSize(BoundaryCommand boundary, int shift) {
		if (boundary != null) {
			if (boundary.getOrientation().isVertical()) {
				boundary.extendSize(0, shift);
			} else {
				boundary.extendSize(shift, 0);
			}
		}
	}
	
	private void extendPosition(BoundaryCommand boundary, int shift) {
		if (boundary != null) {
			if (boundary.getOrientation().isVertical()) {
				boundary.extendPosition(0, shift);
				// Moves the start by shift and changes the size by -shift, so the far end stays
				// fixed; with shift -30 the start moves back 30 and the size grows 30.
				boundary.extendSize(0, -shift);
			} else {
				boundary.extendPosition(shift, 0);
				boundary.extendSize(-shift, 0);
			}
		}
	}
	
	@Override
	public String toString() {
		return "IntersectionNode [mTop=" + mTop + ", mBottom=" + mBottom
				+ ", mLeft=" + mLeft + ", mRight=" + mRight + "]";
	}


}
