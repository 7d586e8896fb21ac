/*
 * Models a horizontal or vertical border line between two integer points with a fixed line width,
 * and supplies the geometry the border merge needs: containment of points and segments, crossing
 * of a horizontal with a vertical segment, splitting two overlapping segments into intervals and
 * finding their overlap. The constructor orders the endpoints so that, for axis-aligned segments,
 * mP1 holds the smaller coordinate. The containment, intersection and interval code all rely on
 * that order. The update and translate methods replace endpoints in place; the line width never
 * changes.
 */
package de.dorrevia.mtext.tonic.format.border;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class LineSegment implements ViewLineSegment {
	/**
	 * Orders points by x, then by y, so points along one horizontal or vertical line sort from
	 * their low end to their high end.
	 */
	private static class VectorComparator implements Comparator<Vector2D> {
		public int compare(Vector2D o1, Vector2D o2) {
			int result = o1.getX() - o2.getX();
			if (result == 0) {
				result = o1.getY() - o2.getY();
			}
			return result;
		}
	}

	private Vector2D mP1;

	private Vector2D mP2;

	private final int mLineWidth;

	public LineSegment(Vector2D p1, Vector2D p2, int lineWidth) {
		set(p1, p2);
		mLineWidth = lineWidth;
	}

	/**
	 * For a horizontal or vertical segment this puts the endpoint with the smaller varying
	 * coordinate in mP1, e.g. (10,5),(2,5) becomes mP1=(2,5), mP2=(10,5); isBetween and
	 * lineIntersect depend on that order.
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

	/**
	 * True only when p1 is at or below p2 in both coordinates; any other pair, diagonal ones
	 * included, gets swapped.
	 */
	private boolean order(Vector2D p1, Vector2D p2) {
		if (p1.getX() <= p2.getX() && p1.getY() <= p2.getY()) {
			return true;
		}
		return false;
	}

	public LineSegment(int x1, int y1, int x2, int y2, int lineWidth) {
		this(Vector2D.valueOf(x1, y1), Vector2D.valueOf(x2, y2), lineWidth);
	}

	public Vector2D getP1() {
		return mP1;
	}

	public Vector2D getP2() {
		return mP2;
	}

	public int getLineWidth() {
		return mLineWidth;
	}

	public int getDistance() {
		return mP1.distance(mP2);
	}

	/**
	 * Example: p1=(0,0), p2=(10,0), point (5,3) gives (5*10)/100 = 0.5. A zero-length segment
	 * makes the double division yield NaN or an infinity.
	 */
	public double positionRatio(Vector2D point) {
		double deltaX = mP2.getX() - mP1.getX();
		double deltaY = mP2.getY() - mP1.getY();
		/*
		 * Projection of (point - p1) onto (p2 - p1), divided by the squared length of the segment:
		 * 0 at p1, 1 at p2, below 0 before p1 and above 1 beyond p2.
		 */
		double r = ((point.getX() - mP1.getX()) * deltaX + (point.getY() - mP1.getY()) * deltaY) / (deltaX * deltaX + deltaY * deltaY);
		return r;
	}

	/**
	 * Both endpoints of the other segment must lie on this one; with ordered endpoints that covers
	 * the whole other segment.
	 */
	public boolean contains(LineSegment otherSegment) {
		if (this.contains(otherSegment.mP1) && this.contains(otherSegment.mP2)) {
			return true;
		}
		return false;
	}

	private boolean isBetween(int head, int tail, int mid) {
		if (head <= mid && mid <= tail) {
			return true;
		}
		return false;
	}

	/**
	 * Only axis-aligned segments can contain a point: the point must share the segment's constant
	 * x (or y) and fall within the range of the other coordinate, ends included; a diagonal
	 * segment always gives false.
	 */
	public boolean contains(Vector2D point) {
		if (point.getX() == mP1.getX() && point.getX() == mP2.getX()) {
			/*
			 * X-equality means the segment is vertical
			 */
			return isBetween(mP1.getY(), mP2.getY(), point.getY());
		}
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
	 * Tries the perpendicular crossing first and falls back to collinear overlap. Example: this
	 * (0,0)-(10,0), other (5,0)-(20,0): no crossing, (5,0) lies on this, so the plain result is
	 * (5,0); collinear-aware, (10,0) lies on other, giving the integer middle (7,0).
	 */
	private Vector2D intersection(LineSegment other, boolean isCollinearMiddleAllowed) {
		Vector2D intersection = lineIntersection(other);
		if (intersection == null) {
			/*
			 * "lineIntersection" only handles perpendicular segments. For parallel segments, an end point
			 * of the other segment lying on this one counts as the intersection; if allowed, the middle
			 * between that point and an end point of this segment lying on the other one is used instead.
			 */
			if (contains(other.mP1)) { // collinear touch
				if (isCollinearMiddleAllowed && other.contains(mP1)) { // working with mP1
					intersection = other.mP1.middleTo(mP1);
				} else if (isCollinearMiddleAllowed && other.contains(mP2)) { // working with mP2
					intersection = other.mP1.middleTo(mP2);
				} else {
					intersection = other.mP1;
				}
			} else if (contains(other.mP2)) { // collinear touch
				if (isCollinearMiddleAllowed && other.contains(mP1)) { // working with mP1
					intersection = other.mP2.middleTo(mP1);
				} else if (isCollinearMiddleAllowed && other.contains(mP2)) { // working with mP2
					intersection = other.mP2.middleTo(mP2);
				} else {
					intersection = other.mP2;
				}
			}
		}
		return intersection;
	}

	Vector2D lineIntersection(LineSegment other) {
		return lineIntersect(mP1.getX(), mP1.getY(), mP2.getX(), mP2.getY(), other.mP1.getX(),
				other.mP1.getY(), other.mP2.getX(), other.mP2.getY());
	}
	
	/*
	 * Only handles one horizontal and one vertical segment; two parallel segments yield null.
	 */
	private Vector2D lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// A segment counts as horizontal when its y values match, so a single-point segment is
		// treated as horizontal.
		boolean h1 = y1 == y2;
		boolean h2 = y3 == y4;
		if (h1 == h2) {
			return null;
		}
		if (h1) {
			// This is horizontal and the other vertical: the other's x must lie within this x
			// range and this y within the other's y range. Example: (0,5)-(10,5) and (3,0)-(3,8)
			// meet at (3,5).
			if (x3 >= x1 && x3 <= x2 && y3 <= y1 && y4 >= y1) {
				return Vector2D.valueOf(x3, y1);
			}
		} else {
			// Mirror case: this is vertical and the other horizontal.
			if (x1 >= x3 && x1 <= x4 && y1 <= y3 && y2 >= y3) {
				return Vector2D.valueOf(x1, y3);
			}
		}
		return null;
	}

	/**
	 * Does nothing when the point is not on the segment or is equally far from both ends.
	 * Otherwise the nearer endpoint becomes the point shifted along the segment, backwards for mP1
	 * and forwards for mP2. Example: (0,0)-(10,0), intersection (2,0), extension 1: mP1 becomes
	 * (1,0).
	 */
	public void updateSegmentBy(Vector2D intersection, int extensionDistance) {
		if (!contains(intersection)) {
			return;
		}
		int p1Distance = mP1.distance(intersection);
		int p2Distance = mP2.distance(intersection);
		boolean vertical = mP1.getX() == mP2.getX();
		if (p1Distance < p2Distance) {
			mP1 = extendPointBy(mP1, intersection, vertical, -extensionDistance);
		} else if (p2Distance < p1Distance) {
			mP2 = extendPointBy(mP2, intersection, vertical, extensionDistance);
		}
	}

	private Vector2D extendPointBy(Vector2D target, Vector2D location, boolean vertical, int segmentExtension) {
		if (vertical) {
			return Vector2D.valueOf(location.getX(), location.getY() + segmentExtension);
		} else {
			return Vector2D.valueOf(location.getX() + segmentExtension, location.getY());
		}
	}

	/**
	 * Takes the same Vector2D references as the other segment but keeps this line width; null
	 * leaves the segment unchanged.
	 */
	public void updateSegmentBy(LineSegment other) {
		if (other == null) {
			return;
		}
		mP1 = other.mP1;
		mP2 = other.mP2;
	}

	/**
	 * True when every endpoint of this segment shares an x or a y with every endpoint of the
	 * other, as with two horizontal segments at the same y.
	 */
	public boolean isCollinear(LineSegment otherSegment) {
		/*
		 * Let's test all the 4 x/y relationships between the input segments
		 */
		if (mP1.isPositiveMatch(otherSegment.mP1) && mP2.isPositiveMatch(otherSegment.mP1) &&
			mP1.isPositiveMatch(otherSegment.mP2) && mP2.isPositiveMatch(otherSegment.mP2)) {
			return true;
		}
		return false;
	}

	/**
	 * Cuts the combined span at each distinct endpoint. Example: (0,0)-(10,0) and (5,0)-(20,0)
	 * give the sorted points (0,0),(5,0),(10,0),(20,0). These yield the intervals (0,0)-(5,0),
	 * (5,0)-(10,0) and (10,0)-(20,0), all with this line width.
	 */
	public LineSegment[] intervals(LineSegment otherSegment) {
		List<Vector2D> vectors = prepareSortedIntervalVectors(otherSegment);
		LineSegment[] intervals = new LineSegment[vectors.size() - 1];
		Vector2D last = vectors.get(0);
		for (int i = 1; i < vectors.size(); i++) {
			Vector2D current = vectors.get(i);
			intervals[i - 1] = new LineSegment(last, current, mLineWidth);
			last = current;
		}
		return intervals;
	}

	/**
	 * The other segment's endpoints go in unchecked. This segment's endpoints are added only when
	 * equals finds no match already in the list, so a shared endpoint yields no zero-length
	 * interval.
	 */
	List<Vector2D> prepareSortedIntervalVectors(LineSegment otherSegment) {
		List<Vector2D> vectors = new ArrayList<Vector2D>(4);
		vectors.add(otherSegment.mP1);
		vectors.add(otherSegment.mP2);
		addNonDuplicite(vectors, mP1);
		addNonDuplicite(vectors, mP2);
		Collections.sort(vectors, new VectorComparator());
		return vectors;
	}

	private void addNonDuplicite(List target, Object value) {
		if (!target.contains(value)) {
			target.add(value);
		}
	}

	/**
	 * Returns the overlap of the two segments, or null when no shared stretch is found. In the
	 * first three cases the result is this or other itself, so changing it changes that segment.
	 * Example: (0,0)-(10,0) with (5,0)-(20,0): intersection (5,0), and (10,0) lies on other,
	 * giving (5,0)-(10,0).
	 */
	public LineSegment getInnerJoin(LineSegment other) {
		LineSegment result;
		if (this.contains(other) && other.contains(this)) {
			result = this; // both segments are equal
		} else if (this.contains(other)) {
			result = other;
		} else if (other.contains(this)) {
			result = this;
		} else {
			Vector2D intersection = this.intersection(other);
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

	/**
	 * Endpoints change through updateSegmentBy and translateAbsoluteToRelative, and the hash
	 * changes with them, so a segment must not be moved while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mLineWidth, mP1, mP2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LineSegment other = (LineSegment) obj;
		if (mLineWidth != other.mLineWidth)
			return false;
		if (!Objects.equals(mP1, other.mP1))
			return false;
		if (!Objects.equals(mP2, other.mP2))
			return false;
		return true;
	}

	/**
	 * Shifts both endpoints by the same amount, so their order is kept.
	 */
	public void translateAbsoluteToRelative(int referenceX, int referenceY) {
		mP1 = mP1.translateAbsoluteToRelative(referenceX, referenceY);
		mP2 = mP2.translateAbsoluteToRelative(referenceX, referenceY);
	}
}
