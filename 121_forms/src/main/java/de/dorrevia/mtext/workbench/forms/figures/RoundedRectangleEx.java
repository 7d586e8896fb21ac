package de.dorrevia.mtext.workbench.forms.figures;

import de.dorrevia.mtext.workbench.forms.parts.DesignerXYLayoutPolicy;

import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Special rectangle figure class with enhanced methods for rendering and hit detection.
 */
public class RoundedRectangleEx extends RoundedRectangle implements ITransparentFigure
{
    private int mLineWidthInTwips;
    private boolean mTransparentFigure;
    private int mToleranceInTwips;
    private Dimension mCornerDimensions;

    public void setTransparent(boolean transparent)
    {
        mTransparentFigure = transparent;
    }

    public boolean isTransparent()
    {
        return mTransparentFigure;
    }

    @Override
    public boolean containsPoint(int x, int y)
    {
        // Same scaling as Arc: the tolerance and point are divided by 1000 to match the scaled
        // bounds.
        int tolerance = (int) Math.round(Math.max(mLineWidthInTwips / 2, mToleranceInTwips) / 1000.0);

        x = (int) Math.round(x / 1000.0);
        y = (int) Math.round(y / 1000.0);

        Rectangle lineBounds = getBounds().getCopy().scale(0.001);
        lineBounds.expand(tolerance, tolerance);

        boolean result = isInsideRoundedRectangle(x, y, lineBounds);

        if (result)
        {
            // When transparent, only a band of tolerance on either side of the outline hits.
            // Shrinking by twice the tolerance undoes the growth and goes tolerance further
            // inward.
            if (mTransparentFigure)
            {
                int diff = -2 * tolerance;
                result = !isInsideRoundedRectangle(x, y, lineBounds.expand(diff, diff));
            }
        }

        return result;
    }

    private boolean isInsideRoundedRectangle(int x, int y, Rectangle lineBounds)
    {
        // check, if in lineBounds rectangle
        if (!lineBounds.contains(x, y))
        {
            return false;
        }

        // check, if in rounded rectangle
        double x0 = lineBounds.x;
        double y0 = lineBounds.y;
        double x1 = x0 + lineBounds.width;
        double y1 = y0 + lineBounds.height;

        // corner dimensions are scaled down to the scale of lineBounds
        double aw = Math.min(lineBounds.width, Math.abs(mCornerDimensions.width / 1000.0)) / 2;
        double ah = Math.min(lineBounds.height, Math.abs(mCornerDimensions.height / 1000.0)) / 2;
        
        // Check whether x is inside the straight region in the middle or
        x0 += aw;
        // The assignment runs only when x is at or past the left corner center, so x0 ends as the
        // center of the nearer corner column. y0 works the same way.
        if (x >= x0 && x < (x0 = x1 - aw))
        {
            return true;
        }
        // whether y is inside the straight region in the middle
        y0 += ah;
        if (y >= y0 && y < (y0 = y1 - ah))
        {
            return true;
        }

        // (x0, y0) is the center of the ellipse of the nearest rounded corner
        double dx = ((x - x0) / aw);
        double dy = ((y - y0) / ah);
        if ((dx * dx + dy * dy) <= 1.0f)
        {
            return true;
        }

        return false;
    }

    @Override
    public void setCornerDimensions(Dimension d)
    {
        // A reference is kept for hit testing at the ×1000 scale.
        mCornerDimensions = d;
        super.setCornerDimensions(d);
    }

    @Override
    public void setLineWidthFloat(float w)
    {
        mLineWidthInTwips = (int) (w * 1000.0);
        super.setLineWidthFloat(mLineWidthInTwips);
    }

    @Override
    public Rectangle getBounds()
    {
        Rectangle figureBounds = super.getBounds();
        return figureBounds.getExpanded(mLineWidthInTwips / 2, mLineWidthInTwips / 2);
    }

    public void setTolerance(int tolerance)
    {
        mToleranceInTwips = (int) DesignerXYLayoutPolicy.modelToScreen(tolerance * 1000.0);
    }
}
