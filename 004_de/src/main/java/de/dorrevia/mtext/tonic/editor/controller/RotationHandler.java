/*
 * Maps points between formatted and rendered coordinates for views inside a rotated container.
 * rotate climbs from the view through its parents to the first one whose content rotation is
 * neither null nor NONE. It then turns the point about the view's absolute position by that
 * ancestor's absolute angle, forward for formatted positions and backward for render positions.
 * Without such an ancestor, or for a view that is not a ParentedView, the point comes back
 * unchanged.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.View;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class RotationHandler
{

    /**
     * Rotates about the origin with the standard 2D matrix and truncates each coordinate toward
     * zero. For example, angle π/2 and (10,0) give (0,10).
     */
    public static Point rotatePoint(double angleRad, Point p)
    {
        int xRotated = (int) (p.getX() * Math.cos(angleRad) - p.getY() * Math.sin(angleRad));
        int yRotated = (int) (p.getX() * Math.sin(angleRad) + p.getY() * Math.cos(angleRad));
        return Point.valueOf(xRotated, yRotated);
    }
    
    public static Point adjustToFormattedPositionIfNeeded(View view, Point pointToAdjust)
    {
        return rotate(view, pointToAdjust, true);
    }

    public static Point adjustToRenderPositionIfNeeded(View view, Point pointToAdjust)
    {
        return rotate(view, pointToAdjust, false);
    }

    private static Point rotate(View view, Point pointToAdjust, boolean toFormattedPoistion)
    {
        if (view instanceof ParentedView)
        {
            ParentedView<?> pv = (ParentedView<?>) view;
            while (pv != null)
            {
                Rotation contentRotation = ViewPropertiesHandler.getContentRotation(pv);
                if (contentRotation != null && contentRotation != Rotation.NONE)
                {
                    // rotated
                    Point pos = ViewPropertiesHandler.getAbsolutePosition((ParentedView<?>) view);
                    // The point is shifted so the view's absolute position becomes the origin of
                    // the rotation.
                    Point pointToRotate = Point.valueOf(pointToAdjust.getX() - pos.getX(), pointToAdjust.getY() - pos.getY());
                    int angle = ViewPropertiesHandler.getAbsoluteRotation(pv);
                    // Degrees to radians, e.g. 90 becomes π/2.
                    double theta = angle * Math.PI / 180;
                    Point rotatedPoint = RotationHandler.rotatePoint(toFormattedPoistion ? theta : -theta, Point.valueOf(pointToRotate.getX(), pointToRotate.getY()));
                    return Point.valueOf(pos.getX() + rotatedPoint.getX(), pos.getY() + rotatedPoint.getY());
                }
                pv = pv.getParent();
            }
        }
        return pointToAdjust;
    }
}
