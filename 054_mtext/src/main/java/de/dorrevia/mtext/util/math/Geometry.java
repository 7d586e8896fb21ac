/*
 * Finds the largest rectangle of a given height-to-width ratio that still fits inside an
 * axis-aligned outer rectangle after being rotated by whole degrees about the outer rectangle's
 * centre. The ratio is height over width, since the diagonal angle is atan(ratio).
 * getInnerRectangleDiagonalSize finds the limiting diagonal length. getInnerRectangleSize turns
 * that length into the unrotated width and height, and getInnerRectangleCorners turns it into the
 * four rotated corner points.
 */
package de.dorrevia.mtext.util.math;

import java.awt.Point;
import java.awt.Rectangle;

public class Geometry {
        
    /**
     * Same as the four-argument form, with the result centred in outerRect.
     */
    public static Rectangle getInnerRectangleSize(Rectangle outerRect,
                                                  int rotation, double ratio) {
        return getInnerRectangleSize(outerRect, rotation, ratio, true);
    }

    public static Rectangle getInnerRectangleSize(Rectangle outerRect,
                                                  int rotation, double ratio,
                                                  boolean moveOrigin) {

        double angle = Geometry.getRectangleDiagonalAngle(ratio);
        double diagonal = Geometry.getInnerRectangleDiagonalSize(outerRect,
            rotation, ratio);

        double cosAngle = Math.abs(Math.cos(angle));
        double sinAngle = Math.abs(Math.sin(angle));
        // The int casts truncate, so width and height can fall slightly short of the exact fit.
        int width = (int) (cosAngle * diagonal);
        int height = (int) (sinAngle * diagonal);

        int x = 0;
        int y = 0;
        // Centring uses integer halves. Without moveOrigin, the inner rectangle starts at
        // outerRect's top-left corner.
        if (moveOrigin) {
            x = outerRect.width / 2 - width /2;
            y = outerRect.height / 2 - height / 2;
        }

        Rectangle rect = new Rectangle(outerRect.x + x,
                                       outerRect.y + y,
                                       width, height);    
        return rect;
    }

    public static int[] getInnerRectangleCorners(Rectangle outerRect,
                                                 int rotation, double ratio) {
        // Holds four x,y pairs. Their directions are rotation+angle, rotation-angle and the two
        // opposites, which go round the rectangle's corners in order.
        int[] points = new int[8];

        // Unlike the diagonal size, this uses the raw rotation; sine and cosine repeat every 360
        // degrees, so 370 and 10 give the same corners.
        double rotateAngle = (rotation * Math.PI) / 180;
        double angle = Geometry.getRectangleDiagonalAngle(ratio);
        double diagonal = Geometry.getInnerRectangleDiagonalSize(outerRect,
            rotation, ratio);

        double sinAngle = Math.sin(rotateAngle + angle);
        double cosAngle = Math.cos(rotateAngle + angle);
        int dx1 = (int) ((diagonal / 2) * cosAngle);
        // The y offsets are negated because AWT's y axis grows downward, so a positive rotation
        // turns counter-clockwise on screen.
        int dy1 = (int) - ((diagonal / 2) * sinAngle);

        sinAngle = Math.sin(rotateAngle - angle);
        cosAngle = Math.cos(rotateAngle - angle);
        int dx2 = (int) ((diagonal / 2) * cosAngle);
        int dy2 = (int) - ((diagonal / 2) * sinAngle);

        Point middlePoint = new Point(outerRect.x + (outerRect.width / 2),
                                      outerRect.y + (outerRect.height / 2));

        points[0] = middlePoint.x + dx1;
        points[1] = middlePoint.y + dy1;
        points[2] = middlePoint.x + dx2;
        points[3] = middlePoint.y + dy2;
        points[4] = middlePoint.x - dx1;
        points[5] = middlePoint.y - dy1;
        points[6] = middlePoint.x - dx2;
        points[7] = middlePoint.y - dy2;

        return points;
    }

    public static double getRectangleDiagonalAngle(double ratio) {
        return Math.atan(ratio);
    }

    public static double getInnerRectangleDiagonalSize(Rectangle outerRect,
                                                       int rotation,
                                                       double ratio) {

        // fold the rotation into the range 0..90 degrees
        rotation %= 360;
        if (rotation < 0) {
            rotation = 360 + rotation;
        }
        // Example: -30 becomes 330, then 150, then 30, and 270 becomes 90. The fit is the same for
        // each folded angle, so only 0..90 needs handling.
        rotation %= 180;
        if (rotation > 90) {
            rotation = 180 - rotation;
        }

        double rotateAngle = (rotation * Math.PI) / 180;
        double angle = Geometry.getRectangleDiagonalAngle(ratio);
        // For 0..90 degrees, the rotated box reaches diagonal*sin(rotation+angle) vertically and
        // diagonal*cos(rotation-angle) horizontally, and the smaller of the two diagonals fits
        // both limits. Example: a 100x50 outer rectangle with ratio 1 and rotation 0 gives 50/sin
        // 45° ≈ 70.7 against 100/cos 45° ≈ 141.4, so the diagonal is about 70.7, a square of about
        // 50.
        double diagonal = outerRect.height / Math.sin(rotateAngle + angle);
        double temp = outerRect.width / Math.cos(rotateAngle - angle);
        if (diagonal > temp) {
            diagonal = temp;
        }

        return diagonal;
    }

}
