package de.dorrevia.mtext.util.math;

import java.awt.Point;
import java.awt.Rectangle;

public class Geometry
{
    public Geometry()
    {
    }

    /**
     * Calculates the size and position of the biggest rectange with the given
     * size ratio that fits into a given second rectangle (which was rotated by
     * the given angle).
     * 
     * @param aOuterRect
     *            Rectangle, in which to place the inner rectangle by using the
     *            largest possible size.
     * @param aRotation
     *            Rotation angle of the outer rectangle in degree.
     * @param aRatio
     *            Ratio (height/width) of the rectangle to place into the outer
     *            rectangle.
     * 
     * @return Calculated rectangle with the largest size that fits into the
     *         outer rectangle by keeping the given ratio and also defines the
     *         position of the inner rectangle (using the outer rectangles
     *         position as the origin). If no rectangle fits into the outer one
     *         (e.g. if the width and height of the outer rect are zero) an
     *         empty rectangle (with width and height of zero) can be returned
     *         (no <code>null</code> value will be returned!).
     */
    public static Rectangle getInnerRectangleSize(Rectangle aOuterRect, int aRotation, double aRatio)
    {
        return getInnerRectangleSize(aOuterRect, aRotation, aRatio, true);
    }

    /**
     * Calculates the size and position of the biggest rectange with the given
     * size ratio that fits into a given second rectangle (which was rotated by
     * the given angle).
     * 
     * @param aOuterRect
     *            Rectangle, in which to place the inner rectangle by using the
     *            largest possible size.
     * @param aRotation
     *            Rotation angle of the outer rectangle in degree.
     * @param aRatio
     *            Ratio (height/width) of the rectangle to place into the outer
     *            rectangle.
     * @param aCenter
     *            Defines, if the placed rectangle should be centered inside the
     *            bounding rectangle (otherwise it will be placed into the
     *            upper/left corner of the bounding rectangle.
     * 
     * @return Calculated rectangle with the largest size that fits into the
     *         outer rectangle by keeping the given ratio and also defines the
     *         position of the inner rectangle (using the outer rectangles
     *         position as the origin). If no rectangle fits into the outer one
     *         (e.g. if the width and height of the outer rect are zero) an
     *         empty rectangle (with width and height of zero) can be returned
     *         (no <code>null</code> value will be returned!).
     */
    public static Rectangle getInnerRectangleSize(Rectangle aOuterRect, int aRotation,
            double aRatio, boolean aCenter)
    {
        // The ratio is height/width, so width = cos(diagonal angle) · diagonal and height =
        // sin(diagonal angle) · diagonal. Ratio 0.5 in 200x100 at rotation 0 gives a diagonal of
        // 223.6, so width 200 and height 100.
        double diagAngle = getRectangleDiagonalAngle(aRatio);
        double diagSize = getInnerRectangleDiagonalSize(aOuterRect, aRotation, aRatio);

        double x = Math.abs(Math.cos(diagAngle));
        double y = Math.abs(Math.sin(diagAngle));

        int iWithIn = (int) (x * diagSize);
        int iHeightIn = (int) (y * diagSize);

        // The halves are truncated integers, so an odd difference in size shifts the inner
        // rectangle by up to one pixel.
        int iX = (aCenter ? (aOuterRect.width / 2 - iWithIn / 2) : 0);
        int iY = (aCenter ? (aOuterRect.height / 2 - iHeightIn / 2) : 0);

        return new Rectangle(aOuterRect.x + iX, aOuterRect.y + iY, iWithIn, iHeightIn);
    }

    /**
     * Calculates the 4 corner points of the biggest rectange with the given
     * size ratio that fits into a given second rectangle (which was rotated by
     * the given angle).
     * 
     * @param aOuterRect
     *            Rectangle, in which to place the inner rectangle by using the
     *            largest possible size.
     * @param aRotation
     *            Rotation angle of the outer rectangle in degree.
     * @param aRatio
     *            Ratio (height/width) of the rectangle to place into the outer
     *            rectangle.
     * 
     * @return Calculated corner points of the rectangle with the largest size
     *         that fits into the outer rectangle. The coordinates are stored in
     *         the following way: { x1, y1, x2, y2, ... x4, y4 }
     */
    public static int[] getInnerRectangleCorners(Rectangle aOuterRect, int aRotation, double aRatio)
    {
        int result[] = new int[8];

        // Rotation here is not folded the way it is in getInnerRectangleDiagonalSize. Only the
        // diagonal size uses the folded angle.
        double rot = (aRotation * Math.PI / 180);

        double diagAngle = getRectangleDiagonalAngle(aRatio);
        double diagSize = getInnerRectangleDiagonalSize(aOuterRect, aRotation, aRatio);

        double my = Math.sin(rot + diagAngle);
        double mx = Math.cos(rot + diagAngle);

        int x1 = (int) (diagSize / 2 * mx);
        // Y is negated because screen y grows downward while the angle is measured
        // counterclockwise.
        int y1 = (int) -(diagSize / 2 * my);

        my = Math.sin(rot - diagAngle);
        mx = Math.cos(rot - diagAngle);

        int x2 = (int) (diagSize / 2 * mx);
        int y2 = (int) -(diagSize / 2 * my);

        Point middlePoint = new Point(aOuterRect.x + aOuterRect.width / 2, aOuterRect.y
                + aOuterRect.height / 2);

        result[0] = middlePoint.x + x1;
        result[1] = middlePoint.y + y1;

        result[2] = middlePoint.x + x2;
        result[3] = middlePoint.y + y2;

        // Corners 3 and 4 are corners 1 and 2 mirrored through the centre of the outer rectangle.
        result[4] = middlePoint.x - x1;
        result[5] = middlePoint.y - y1;

        result[6] = middlePoint.x - x2;
        result[7] = middlePoint.y - y2;

        return result;
    }

    /**
     * Returns the angle (in radians) between the diagonal and the base of a
     * rectangle with the given height/width ratio.
     */
    public static double getRectangleDiagonalAngle(double aRatio)
    {
        double diagAngle = Math.atan(aRatio);
        return diagAngle;
    }

    /**
     * Returns the diagonal length of the largest inner rectangle with the
     * given ratio that fits into the rotated outer rectangle.
     */
    public static double getInnerRectangleDiagonalSize(Rectangle aOuterRect, int aRotation,
            double aRatio)
    {
        // The result repeats every 180° and is mirrored around 90°, so any angle folds into 0..90.
        // For example, -30 becomes 330, then 150, then 30.
        aRotation %= 360;
        if (aRotation < 0)
            aRotation += 360;

        aRotation = aRotation % 180;

        if (aRotation > 90)
            aRotation = 180 - aRotation;

        double rot = (aRotation * Math.PI / 180);

        double diagAngle = getRectangleDiagonalAngle(aRatio);

        // One diagonal length is limited by the outer height and one by the outer width, and the
        // smaller one fits both.
        double result = aOuterRect.height / Math.sin(rot + diagAngle);
        double result2 = aOuterRect.width / Math.cos(rot - diagAngle);

        if (result > result2)
            result = result2;

        return result;
    }
}
