/*
 * Models a border line between two integer points with a fixed line width, and supplies the
 * geometry used to merge overlapping borders: containment, crossing points, splitting into
 * intervals and inner overlap. The constructor orders the end points so that for horizontal and
 * vertical segments P1 holds the smaller coordinate, and contains, lineIntersect and intervals
 * rely on that order. contains answers true only on horizontal or vertical segments, and
 * lineIntersect treats any non-horizontal segment as vertical. The end points can be replaced
 * later by updateSegmentBy and translateAbsoluteToRelative, which also changes equals and hashCode
 * results.
 */
package de.dorrevia.mtext.tonic.format.border;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class LineSegment implements ViewLineSegment {
	private Vector2D mP1;
	private Vector2D mP2;
	private final int mLineWidth;
	
	public LineSegment(Vector2D p1, Vector2D p2, int lineWidth) {
		set(p1, p2);
		mLineWidth = lineWidth;
	}
	
	/**
	 * Keeps the given order only when p1 is at or below p2 on both axes, otherwise swaps; e.g.
	 * (10,5),(0,5) becomes P1=(0,5), P2=(10,5).
	 */
	private void set(Vector2D p1, Vector2D p2) {
		if (order(p1, p2)) {
			mP1 = p1;
			mP2 = p2;
		} else {
			mP1 = p2;
			mP2 = p1;
		}
	}
	
	private boolean order(Vector2D p1, Vector2D p2) {
		return p1.getX() <= p2.getX() &&
			   p1.getY() <= p2.getY();
	}
	
	public LineSegment(int x1, int y1, int x2, int y2, int lineWidth) {
		this(Vector2D.valueOf(x1, y1), Vector2D.valueOf(x2, y2), lineWidth);
	}

	@Override
	public Vector2D getP1() {
		return mP1;
	}
	
	@Override
	public Vector2D getP2() {
		return mP2;
	}
	
	@Override
	public int getLineWidth() {
		return mLineWidth;
	}
	
	public int getDistance() {
		return mP1.distance(mP2);
	}
	
	/**
	 * Projects the point onto the segment's line and returns the parameter, 0 at P1 and 1 at P2.
	 * For P1=(0,0), P2=(10,0) and point (5,3): (5*10 + 3*0) / 100 = 0.5. A zero-length segment
	 * gives 0.0/0.0, which is NaN.
	 */
	public double positionRatio(Vector2D point) {
		double deltaX = mP2.getX() - mP1.getX();
		double deltaY = mP2.getY() - mP1.getY();
		double r = (((point.getX() - mP1.getX()) * deltaX) + ((point.getY() - mP1.getY()) * deltaY)) / 
				   ((deltaX * deltaX) + (deltaY * deltaY));
		return r;
	}
	
	public boolean contains(LineSegment otherSegment) {
		return contains(otherSegment.mP1) && contains(otherSegment.mP2);
	}
	
	private boolean isBetween(int head, int tail, int mid) {
		return head <= mid && mid <= tail;
	}
	
	/**
	 * True only when the segment is vertical or horizontal, the point lies on its line and falls
	 * between the end points inclusive; the bounds check needs P1 <= P2 from set. A diagonal
	 * segment contains no point.
	 */
	public boolean contains(Vector2D point) {
		if (point.getX() == mP1.getX() && point.getX() == mP2.getX()) {
			return isBetween(mP1.getY(), mP2.getY(), point.getY());
		} else
		if (point.getY() == mP1.getY() && point.getY() == mP2.getY()) {
			return isBetween(mP1.getX(), mP2.getX(), point.getX());
		}
		return false;
	}
	
	public Vector2D intersection(LineSegment other) {
		 return intersection(other, false);
	}
	
	public Vector2D intersectionCollinearAware(LineSegment other) {
		return intersection(other, true);
	}
	
	/**
	 * Tries a perpendicular crossing first. When there is none, it falls back to collinear
	 * overlap: if an end point of other lies on this segment, that end point is returned, or, with
	 * isCollinearMiddleAllowed, the midpoint between it and an own end point lying on other.
	 * Example: this (0,0)-(10,0) and other (5,0)-(15,0) give (5,0), or (7,0) with the flag, since
	 * (5+10)/2 truncates. No contact gives null.
	 */
	private Vector2D intersection(LineSegment other, boolean isCollinearMiddleAllowed) {
		Vector2D intersection = lineIntersection(other);
		// we are just interested into single intersection - not in collinear segment matches
		if (intersection == null) {
			if (contains(other.mP1)) {
				if (isCollinearMiddleAllowed && other.contains(mP1)) {
					intersection = other.mP1.middleTo(mP1);
				} else
				if (isCollinearMiddleAllowed && other.contains(mP2)) {
					intersection = other.mP1.middleTo(mP2);
				} else {
					intersection = other.mP1;
				}
			} else 
			if (contains(other.mP2)) {
				if (isCollinearMiddleAllowed && other.contains(mP1)) {
					intersection = other.mP2.middleTo(mP1);
				} else
				if (isCollinearMiddleAllowed && other.contains(mP2)) {
					intersection = other.mP2.middleTo(mP2);
				} else {
					intersection = other.mP2;
				}
			}
		}					
		return intersection;
	}
	
	Vector2D lineIntersection(LineSegment other) {
		return lineIntersect(mP1.getX(), mP1.getY(), mP2.getX(), mP2.getY(), 
			 		   		 other.mP1.getX(), other.mP1.getY(), other.mP2.getX(), other.mP2.getY());		
	}
	
	/**
	 * Returns a point only for one horizontal and one non-horizontal segment (h1 != h2); the
	 * non-horizontal one is read by its first x only. End points count inclusively, and the y
	 * range check relies on the ordering from set. Example: (0,5)-(10,5) with (3,0)-(3,8) yields
	 * (3,5).
	 */
	private Vector2D lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {        
        boolean h1 = (y1 == y2);
        boolean h2 = (y3 == y4);
        if (h1 == h2) return null;
        if (h1) {		 // horizontal
        	if (x3 >= x1 && x3 <= x2 && 			// x on line between bounds
        		y3 <= y1 && y4 >= y1) {				// y on line between bounds 
        		return Vector2D.valueOf(x3, y1);
        	}
        } else {		// x3/y3/x4/y4 is horizontal
        	if (x1 >= x3 && x1 <= x4 && 
        	    y1 <= y3 && y2 >= y3) {
        		return Vector2D.valueOf(x1, y3);
        	}
        }
        return null;
    }
	
	/**
	 * Moves the end point nearer to intersection onto intersection, shifted along the axis by
	 * extensionDistance: towards lower coordinates for P1, higher ones for P2. Segment
	 * (0,0)-(10,0), intersection (2,0) and distance 3 give P1=(-1,0). A point off the segment, or
	 * equal distances to both ends, leaves it unchanged.
	 */
	public void updateSegmentBy(Vector2D intersection, int extensionDistance) {
		if (!contains(intersection)) {
			return;
		}		
		// the end point nearer to the intersection is moved
		int p1Distance = mP1.distance(intersection);
		int p2Distance = mP2.distance(intersection);
		boolean vertical = mP1.getX() == mP2.getX();
		if (p1Distance < p2Distance) {
			mP1 = extendPointBy(mP1, intersection, vertical, -extensionDistance);
		} else
		if (p2Distance < p1Distance) {
			mP2 = extendPointBy(mP2, intersection, vertical, extensionDistance);
		}
	}
	
	private Vector2D extendPointBy(Vector2D target, Vector2D location, boolean vertical, int segmentExtension) {
		if (vertical) {
			return Vector2D.valueOf(location.getX(), location.getY() + segmentExtension);
		}
		return Vector2D.valueOf(location.getX() + segmentExtension, location.getY());
	}
		
	/**
	 * Copies other's end points but keeps this line width; null is ignored.
	 */
	public void updateSegmentBy(LineSegment other) {
		if (other == null) {
			return;
		}
		mP1 = other.mP1;
		mP2 = other.mP2;
	}
	
	/**
	 * True when every pairing of an own end point with an end point of other shares an x or a y
	 * value, e.g. two horizontal segments on the same y.
	 */
	public boolean isCollinear(LineSegment otherSegment) {
		return mP1.isPositiveMatch(otherSegment.mP1) &&
			   mP2.isPositiveMatch(otherSegment.mP1) &&
			   mP1.isPositiveMatch(otherSegment.mP2) &&
			   mP2.isPositiveMatch(otherSegment.mP2);
	}
	
	/**
	 * Splits the union of both segments at each distinct end point into consecutive pieces with
	 * this line width. Example: this (0,0)-(10,0) and other (5,0)-(15,0) yield (0,0)-(5,0),
	 * (5,0)-(10,0) and (10,0)-(15,0).
	 */
	public LineSegment[] intervals(LineSegment otherSegment) {
		// max 4 entries, sorted from head to tail
		List<Vector2D> vectors = prepareSortedIntervalVectors(otherSegment);
		LineSegment[] intervals = new LineSegment[vectors.size() - 1];
		Vector2D last = vectors.get(0);
		for (int i = 1; i < vectors.size(); ++i) {			// head is already taken as start point
			Vector2D current = vectors.get(i);
			intervals[i - 1] = new LineSegment(last, current, mLineWidth);
			last = current;
		}
		return intervals;
	}
	
	/**
	 * Other's end points are always added, own ones only if not already present by equals, then
	 * sorted by x, then y.
	 */
	List<Vector2D> prepareSortedIntervalVectors(LineSegment otherSegment) {
		List<Vector2D> vectors = new ArrayList<>(4);
		vectors.add(otherSegment.mP1);
		vectors.add(otherSegment.mP2);
		addNonDuplicite(vectors, mP1);
		addNonDuplicite(vectors, mP2);
		Collections.sort(vectors, new VectorComparator());
		return vectors;
	}
	
	private void addNonDuplicite(@SuppressWarnings("rawtypes") List target, Object value) {
		if (!target.contains(value)) {
			target.add(value);
		}
	}
	
	/**
	 * Returns the overlap of the two segments, or null when there is none. If one contains the
	 * other, the contained one is returned. Otherwise the overlap runs from the contact point to
	 * the own end point lying on other: this (0,0)-(10,0) and other (5,0)-(15,0) give
	 * (5,0)-(10,0).
	 */
	public LineSegment getInnerJoin(LineSegment other) {
		LineSegment result;
		if (contains(other) && other.contains(this)) {
			result = this;
		} else
		if (contains(other)) {
			result = other;
		} else
		if (other.contains(this)) {
			result = this;
		} else {
			Vector2D intersection = intersection(other);
			if (intersection != null) {
				if (other.contains(mP1)) {
					result = new LineSegment(intersection, mP1, mLineWidth);
				} else if (other.contains(mP2)) {
					result = new LineSegment(intersection, mP2, mLineWidth);
				} else {
					result = null;
				}
			} else {
				result = null;
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "Segment(p1=" + mP1 + ", p2=" + mP2 + ", lineWidth=" + mLineWidth + ")";
	}

	@Override
	public int hashCode() {
		// Uses the mutable end points, so the hash changes after updateSegmentBy or
		// translateAbsoluteToRelative.
		return Objects.hash(mLineWidth, mP1, mP2);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LineSegment other = (LineSegment) obj;
		return mLineWidth == other.mLineWidth && 
			   Objects.equals(mP1, other.mP1) && 
			   Objects.equals(mP2, other.mP2);
	}

	// translate both end points relative to the reference position
	public void translateAbsoluteToRelative(int referenceX, int referenceY) {
		mP1 = mP1.translateAbsoluteToRelative(referenceX, referenceY);
		mP2 = mP2.translateAbsoluteToRelative(referenceX, referenceY);
	}
	
	/**
	 * Orders points by x, then by y, both ascending, which puts collinear points in head-to-tail
	 * order.
	 */
	private static class VectorComparator implements Comparator<Vector2D> {
		@Override
		public int compare(Vector2D o1, Vector2D o2) {
			int result = o1.getX() - o2.getX();
			if (result == 0) {
				result = o1.getY() - o2.getY();
			}
			return result;
		}		
	}
}
