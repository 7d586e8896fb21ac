package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class Vector2D extends Point { 
	/**
	 * One-entry caches for points with x == 0 and with y == 0. They are volatile so other threads
	 * see a fully built instance. A race only replaces the cached entry.
	 */
	private volatile static Vector2D HCACHE;
	private volatile static Vector2D VCACHE;
		
	private Vector2D(int x, int y) {
		super(x, y);
	}
	
	/**
	 * Points on an axis may be shared instances, so identity says nothing about coordinates.
	 */
	public static Vector2D valueOf(final int x, final int y) {
		if (x == 0) {
			Vector2D cache = HCACHE;
			if (cache != null && cache.mY == y) {
				return cache;
			}
			cache = new Vector2D(x, y);
			HCACHE = cache;
			return cache;
		}
		if (y == 0) {
			Vector2D cache = VCACHE;
			if (cache != null && cache.mX == x) {
				return cache;
			}
			cache = new Vector2D(x, y);
			VCACHE = cache;
			return cache;
		}
		return new Vector2D(x, y);
	}

	// reset point by some reference position to new vector
	public Vector2D translateAbsoluteToRelative(int referenceX, int referenceY) {
		return valueOf(mX - referenceX, mY - referenceY);
	}
	
	/**
	 * Calculates distance from end point to receivers point
	 * @param point Other point
	 * @return Distance as integer
	 */
	public int distance(Vector2D point) {
		int deltaX = point.mX - mX;
		int deltaY = point.mY - mY;
		if (deltaX == 0) {
			return Math.abs(deltaY);
		} else
		if (deltaY == 0) {
			return Math.abs(deltaX);
		} 
		// Squares are computed in long so large deltas do not overflow; (0,0) to (3,4) gives 5.
		return (int) Math.round(Math.sqrt((long) deltaX * (long) deltaX + (long) deltaY * (long) deltaY));
	}
	
	public Vector2D middleTo(Vector2D point) {
		int x = mX + point.mX;
		int y = mY + point.mY;
		// Integer division truncates toward zero: (0,0) and (3,-3) give (1,-1).
		return valueOf(x / 2, y / 2);
	}

	/**
	 * Checks if other point is on same axis (one location field must be the same)
	 * @param point Other point
	 * @return true if x or y coordinate matches
	 */
	boolean isPositiveMatch(Vector2D point) {
		return mX == point.mX || mY == point.mY;
	}	
}
