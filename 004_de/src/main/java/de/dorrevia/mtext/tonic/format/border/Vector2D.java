/*
 * Integer point for border segments that adds length, midpoint and shared-coordinate tests to
 * Point; valueOf reuses the last point created on the x == 0 axis and, separately, on the y == 0
 * axis.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Point used by line segments, with a one-entry cache each for points with x == 0 and with y == 0.
 */
public class Vector2D extends Point {
	/**
	 * Last created instance with x == 0
	 */
	private static volatile Vector2D HCACHE;

	/**
	 * Last created instance with y == 0
	 */
	private static volatile Vector2D VCACHE;

	private Vector2D(int x, int y) {
		super(x, y);
	}

	/**
	 * The origin goes to the x == 0 cache. Any miss replaces the single entry, so alternating
	 * values never hit.
	 */
	public static Vector2D valueOf(int x, int y) {
		if (x == 0) {
			Vector2D cache = HCACHE;
			if (cache != null && cache.mY == y) {
				return cache;
			} else {
				cache = new Vector2D(x, y);
				HCACHE = cache;
				return cache;
			}
		}
		if (y == 0) {
			Vector2D cache = VCACHE;
			if (cache != null && cache.mX == x) {
				return cache;
			} else {
				cache = new Vector2D(x, y);
				VCACHE = cache;
				return cache;
			}
		}
		return new Vector2D(x, y);
	}

	public Vector2D translateAbsoluteToRelative(int referenceX, int referenceY) {
		return valueOf(mX - referenceX, mY - referenceY);
	}

	/**
	 * Axis-aligned pairs give the exact difference; otherwise the rounded Euclidean length,
	 * squared in long, e.g. (0,0) to (3,4) gives 5.
	 */
	public int distance(Vector2D point) {
		int deltaX = point.mX - mX;
		int deltaY = point.mY - mY;
		if (deltaX == 0) {
			return Math.abs(deltaY);
		} else if (deltaY == 0) {
			return Math.abs(deltaX);
		} else {
			return (int) Math.round(Math.sqrt((long) deltaX * deltaX + (long) deltaY * deltaY));
		}
	}

	/**
	 * Integer division truncates toward zero: (1,0) and (4,0) give (2,0).
	 */
	public Vector2D middleTo(Vector2D point) {
		int x = mX + point.mX;
		int y = mY + point.mY;
		return Vector2D.valueOf(x / 2, y / 2);
	}

	boolean isPositiveMatch(Vector2D point) {
		if (mX == point.mX || mY == point.mY) {
			return true;
		}
		return false;
	}
}
