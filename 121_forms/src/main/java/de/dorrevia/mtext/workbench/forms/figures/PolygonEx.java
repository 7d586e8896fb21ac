package de.dorrevia.mtext.workbench.forms.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Closed polygon variant of {@link PolylineEx}: it is filled and outlined as a polygon, and a
 * filled, non-transparent polygon is also hit inside.
 */
public class PolygonEx extends PolylineEx
{
    @Override
    protected void fillShape(Graphics graphics)
    {
        graphics.fillPolygon(getPoints());
    }

    @Override
    protected void outlineShape(Graphics graphics)
    {
        graphics.drawPolygon(getPoints());
    }

    @Override
    protected boolean isClosed()
    {
        return true;
    }

    @Override
    protected boolean isInsideShape(int x, int y)
    {
        if (!isFilled() || isTransparent())
        {
            return false;
        }
        // even-odd ray casting
        PointList points = getPoints();
        int count = points.size();
        boolean inside = false;
        for (int i = 0, j = count - 1; i < count; j = i++)
        {
            org.eclipse.draw2d.geometry.Point pi = points.getPoint(i);
            org.eclipse.draw2d.geometry.Point pj = points.getPoint(j);
            if ((pi.y > y) != (pj.y > y)
                && x < (double) (pj.x - pi.x) * (y - pi.y) / (double) (pj.y - pi.y) + pi.x)
            {
                inside = !inside;
            }
        }
        return inside;
    }
}
