/*
 * Geometry helpers for arcs defined by three points: the centre of the circle through them, and
 * the signed sweep from the first to the third point that passes through the second.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import java.awt.geom.Point2D;

class ThreePointCircleUtil {

    /**
     * A determinant below this magnitude is treated as zero, so collinear or coincident points
     * give a null centre.
     */
    private static final double MIN_DETERMINANT = 1.e-8d;

    private ThreePointCircleUtil() {
    }

    public static Point2D calculateCenter(final Point2D p1,
                                          final Point2D p2,
                                          final Point2D p3) {

        // Subtracting the circle equation for p2 and for p3 from the one for p1 gives a linear 2x2
        // system, which is solved by Cramer's rule; for p1=(1,0), p2=(0,1) and p3=(-1,0) the
        // matrix rows are (2,-2) and (4,0), the right-hand sides are 0, the determinant is 8, and
        // the centre is (0,0).
        final double a11 = 2 * (p1.getX() - p2.getX());
        final double a12 = 2 * (p1.getY() - p2.getY());

        final double a21 = 2 * (p1.getX() - p3.getX());
        final double a22 = 2 * (p1.getY() - p3.getY());

        final double b1 = (p1.getX() * p1.getX()
                + p1.getY() * p1.getY()
                - (p2.getX() * p2.getX() + p2.getY() * p2.getY()));

        final double b2 = (p1.getX() * p1.getX()
                + p1.getY() * p1.getY()
                - (p3.getX() * p3.getX() + p3.getY() * p3.getY()));

        final double determinant = (a11 * a22) - (a21 * a12);
        if (Math.abs(determinant) < MIN_DETERMINANT) {
            // points seem to be collinear
            return null;
        }

        final double determinantX = (b1 * a22) - (b2 * a12);
        final double determinantY = (a11 * b2) - (a21 * b1);

        final double x = determinantX / determinant;
        final double y = determinantY / determinant;

        return new Point2D.Double(x, y);
    }

    public static double calculateSweepAngleDegrees(final Point2D center,
                                                    final Point2D p1,
                                                    final Point2D p2,
                                                    final Point2D p3) {
        // atan2 yields angles in (-180, 180], measured in the same orientation as the input
        // coordinates.
        final double angle1Degrees = Math.toDegrees(Math.atan2(p1.getY() - center.getY(), p1.getX() - center.getX()));
        final double angle2Degrees = Math.toDegrees(Math.atan2(p2.getY() - center.getY(), p2.getX() - center.getX()));
        final double angle3Degrees = Math.toDegrees(Math.atan2(p3.getY() - center.getY(), p3.getX() - center.getX()));

        // If p2 lies between the two end angles, the direct difference is the sweep; otherwise the
        // arc goes the other way round, so 360 is added or subtracted. For centre (0,0), p1=(1,0)
        // and p3=(-1,0), a p2 of (0,1) gives 180, while a p2 of (0,-1) gives 180-0-360 = -180.
        if (angle1Degrees <= angle3Degrees) {
            if (angle1Degrees <= angle2Degrees && angle2Degrees <= angle3Degrees) {
                return (angle3Degrees - angle1Degrees);
            } else {
                return (angle3Degrees - angle1Degrees - 360d);
            }
        } else if (angle3Degrees <= angle2Degrees && angle2Degrees <= angle1Degrees) {
            return (angle3Degrees - angle1Degrees);
        } else {
            return (angle3Degrees - angle1Degrees + 360d);
        }

    }
}
