package de.dorrevia.mtext.workbench.forms.figures;

import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;

import java.awt.geom.Line2D;

import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Polyline figure for the designer surface, whose coordinates are AbstractXYLayoutPolicy.PRECISION
 * times finer than pixels: the hit tolerance and the line width are given in pixels and scaled by
 * that factor, and the hit test measures the distance to each segment exactly.
 */
public class PolylineEx extends Polyline implements ITransparentFigure
{
    private boolean mTransparentFigure;
    private int mScaledTolerance;
    private boolean mFilled;

    public void setTransparent(boolean transparent)
    {
        mTransparentFigure = transparent;
    }

    public boolean isTransparent()
    {
        return mTransparentFigure;
    }

    /**
     * @param tolerance the hit tolerance in pixels
     */
    @Override
    public void setTolerance(int tolerance)
    {
        mScaledTolerance = (int) Math.round(tolerance * AbstractXYLayoutPolicy.PRECISION);
        super.setTolerance(mScaledTolerance);
    }

    @Override
    public void setLineWidthFloat(float width)
    {
        super.setLineWidthFloat((float) (width * AbstractXYLayoutPolicy.PRECISION));
    }

    @Override
    public void setFill(boolean fill)
    {
        mFilled = fill;
        super.setFill(fill);
    }

    protected boolean isFilled()
    {
        return mFilled;
    }

    @Override
    public boolean containsPoint(int x, int y)
    {
        int tolerance = Math.max(getLineWidth() / 2, mScaledTolerance);
        Rectangle bounds = getBounds().getExpanded(tolerance, tolerance);
        if (!bounds.contains(x, y))
        {
            return false;
        }
        return isInsideShape(x, y) || isOnOutline(x, y, tolerance);
    }

    /**
     * Whether the point lies inside the area the figure fills; a polyline has none.
     */
    protected boolean isInsideShape(int x, int y)
    {
        return false;
    }

    /**
     * Whether the outline is closed from the last point back to the first.
     */
    protected boolean isClosed()
    {
        return false;
    }

    private boolean isOnOutline(int x, int y, int tolerance)
    {
        PointList points = getPoints();
        int count = points.size();
        if (count == 1)
        {
            return points.getPoint(0).getDistance(new org.eclipse.draw2d.geometry.Point(x, y)) <= tolerance;
        }
        int segments = isClosed() ? count : count - 1;
        for (int i = 0; i < segments; i++)
        {
            org.eclipse.draw2d.geometry.Point p1 = points.getPoint(i);
            org.eclipse.draw2d.geometry.Point p2 = points.getPoint((i + 1) % count);
            if (Line2D.ptSegDist(p1.x, p1.y, p2.x, p2.y, x, y) <= tolerance)
            {
                return true;
            }
        }
        return false;
    }
}
