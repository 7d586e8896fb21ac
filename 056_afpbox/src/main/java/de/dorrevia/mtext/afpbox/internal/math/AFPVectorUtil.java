package de.dorrevia.mtext.afpbox.internal.math;

import java.awt.geom.Point2D;

/**
 * Plane vector operations on points taken as vectors from the origin.
 */
public final class AFPVectorUtil {
	private AFPVectorUtil() {
		// nothing here
	}

	public static double dot(Point2D a, Point2D b) {
		return a.getX() * b.getX() + a.getY() * b.getY();
	}

	/**
	 * The z component of the cross product, i.e. the signed area of the parallelogram that a and b
	 * span. With a unit vector b, its absolute value is the distance of a from the line along b.
	 */
	public static double cross(Point2D a, Point2D b) {
		return a.getX() * b.getY() - a.getY() * b.getX();
	}

	public static double norm(Point2D a) {
		return Math.hypot(a.getX(), a.getY());
	}
}
