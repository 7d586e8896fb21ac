package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Rectangle;

/**
 * Very simple mechanism for hit-tests of circles and rectangles.
 * 
 * 
 */
public class CollisionDetector {

  /**
   * Checks if a circle with parameters xc,yc/r contains a point with
   * coordinates pointx/pointy.
   * 
   * xc - x-coordinate of circle center yc - y-coordinate of circle center r -
   * radius of circle pointx - x-coordinate of the point pointy - y-coordinate
   * of the point
   * 
   * @return true when the point is within the circle, false if not.
   */
  public static boolean checkCircle(int xc, int yc, int r, int pointx,
      int pointy) {

    long a = Math.abs(pointx - xc);
    long b = Math.abs(pointy - yc);
    // The distance is rounded before the strict comparison. E.g. r=4 with offsets 2/3: distance
    // 3.61 rounds to 4, so the point counts as outside.
    long c = Math.round(Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2)));

    if (c < r) {
      return true;
    }
    return false;
  }

  /**
   * Checks if a rectangle contains a point with coordinates pointx/pointy.
   * 
   * @param rect
   *          the rectangle to check
   * 
   * @param pointx
   *          x-coordinate of the point
   * @param pointy
   *          y-coordinate of the point
   * 
   * @return true when the point is within the rectangle, false if not.
   */
  public static boolean checkRectangle(Rectangle rect, int pointx, int pointy) {
    // Edge handling is that of Rectangle.containsCoordinate.
    return rect.containsCoordinate(pointx, pointy);
  }

}
