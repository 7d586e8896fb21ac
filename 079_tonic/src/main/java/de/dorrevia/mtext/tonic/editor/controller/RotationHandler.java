/*
 * Maps points between formatted and rendered coordinates by rotating them around the position of
 * the nearest rotated view. Points whose view chain has no rotation pass through unchanged.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.View;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class RotationHandler {

    /**
     * Rotates around the origin by an angle in radians, and the int cast truncates each coordinate
     * toward zero. With angle π/2, (10, 0) gives (0, 10), because cos's tiny remainder is cut off.
     */
    public static Point rotatePoint(double angleRad, Point point) {
        var xRotated = (int) (point.getX() * Math.cos(angleRad) - point.getY() * Math.sin(angleRad));
        var yRotated = (int) (point.getX() * Math.sin(angleRad) + point.getY() * Math.cos(angleRad));
        return Point.valueOf(xRotated, yRotated);
    }


    public static Point adjustToFormattedPositionIfNeeded(View view, Point pointToAdjust) {
      return RotationHandler.rotate(view, pointToAdjust, true);
    }

    public static Point adjustToRenderPositionIfNeeded(View view, Point pointToAdjust) {
      return RotationHandler.rotate(view, pointToAdjust, false);
    }

    /**
     * Returns the input as is when the view is not a ParentedView or when no view up the parent
     * chain is rotated.
     */
    private static Point rotate(View view, Point pointToAdjust, boolean toFormattedPoistion){
      if (view instanceof ParentedView pv) {
        while (pv != null) {
          Rotation contentRotation = ViewPropertiesHandler.getContentRotation(pv);
          // Only the nearest rotated view, this one or an ancestor, applies. The pivot is always
          // that rotated view's absolute position.
          if (contentRotation != null && contentRotation != Rotation.NONE) {
              Point pos = ViewPropertiesHandler.getAbsolutePosition(pv);
              // Shifts the point to pivot-relative coordinates. With pivot (100, 50), point (110,
              // 50) becomes (10, 0); a 90 degree formatted rotation turns that into (0, 10) and
              // then (100, 60), while the render direction gives (100, 40).
              var pointToRotate = Point.valueOf(pointToAdjust.getX() - pos.getX(), pointToAdjust.getY() - pos.getY());
              int angle = ViewPropertiesHandler.getAbsoluteRotation(pv);
              // Converts degrees to radians; the render direction negates theta to reverse the
              // formatted rotation, up to truncation.
              var theta = angle * Math.PI / 180.;
              Point rotatedPoint = RotationHandler.rotatePoint(toFormattedPoistion ? theta : -theta
                  , Point.valueOf(pointToRotate.getX(), pointToRotate.getY()));
              return Point.valueOf(pos.getX() + rotatedPoint.getX(),
                  pos.getY() + rotatedPoint.getY());
          }
          pv = pv.getParent();
        }
      }
      return pointToAdjust;
    }
}
