/*
 * Draws an ellipse, arc or pie slice inside the figure bounds and tests points against it. The
 * line width and the tolerance are kept multiplied by 1000, which matches the figure coordinates
 * that containsPoint divides back down. getBounds pads the shape by half the line width, while
 * both painting methods use the unpadded bounds from the superclass. When the figure is
 * transparent, only a band around the outline accepts hits; otherwise the whole ellipse does.
 * setAngles stores a start angle and an extent, and an extent of 0 is painted as a full 360
 * degrees.
 */
package de.dorrevia.mtext.workbench.forms.figures;

import de.dorrevia.mtext.workbench.common.device.SWTDevice;
import de.dorrevia.mtext.workbench.forms.parts.DesignerXYLayoutPolicy;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;

public class Arc extends Shape implements ITransparentFigure
{
    /**
     * These defaults make a new Arc a full ellipse, and END_ANGLE_FULL is also the extent painted
     * when mAngleExtent is 0.
     */
    protected static final int START_ANGLE_FULL = 0;
    protected static final int END_ANGLE_FULL = 360;

    protected int mStartAngle = START_ANGLE_FULL;
    /**
     * Holds the sweep from mStartAngle, not an end angle, because setAngles writes its second
     * argument here.
     */
    protected int mAngleExtent = END_ANGLE_FULL;

    /**
     * The line width times 1000; half of it pads getBounds on every side and sets the smallest hit
     * tolerance.
     */
    private int mLineWidthInTwips;
    private boolean mTransparentFigure;
    private int mToleranceInTwips;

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

    @Override
    public boolean containsPoint(int x, int y)
    {
        // Example: a line width of 2.0 gives 2000, and half of that is 1000; with a tolerance of
        // 600 the larger value is 1000, which rounds to a tolerance of 1.
        int tolerance = (int) Math.round(Math.max(mLineWidthInTwips / 2, mToleranceInTwips) / 1000.0);

        x = (int) Math.round(x / 1000.0);
        y = (int) Math.round(y / 1000.0);

        // The point and the bounds are both divided by 1000, so the ellipse test compares them on
        // one scale; the bounds already include half the line width.
        Rectangle lineBounds = getBounds().getCopy().scale(0.001);
        lineBounds.expand(tolerance, tolerance);
        
        boolean result = isInsideEllipse(x, y, lineBounds);

        if (result)
        {
            if (mTransparentFigure)
            {
                // Shrinking by twice the tolerance moves each edge one tolerance inside the
                // original bounds, so only a ring of about plus or minus tolerance around the
                // outline still counts.
                int diff = -2 * tolerance;
                result = !isInsideEllipse(x, y, lineBounds.expand(diff, diff));
            }
        }

        return result;
    }

    /**
     * Example: bounds (0,0,10,10) and point (5,0) give ux 0, uy -5 and radii of 5, so 0 + 1 = 1
     * and the point is inside; the rectangle check rejects points outside the bounds first.
     */
    protected boolean isInsideEllipse(int x, int y, Rectangle lineBounds)
    {
        // check, if in lineBounds rectangle
        if (!lineBounds.contains(x, y))
        {
            return false;
        }

        // check, if in ellipse
        double ux = x - lineBounds.x - lineBounds.width / 2;
        double uy = y - lineBounds.y - lineBounds.height / 2;

        double rx = lineBounds.width / 2.0;
        double ry = lineBounds.height / 2.0;

        double dx = (ux * ux) / (rx * rx);
        double dy = (uy * uy) / (ry * ry);
        boolean result = dx + dy <= 1d;

        return result;
    }

    @Override
    protected void fillShape(Graphics graphics)
    {
        // Rectangle.SINGLETON is a shared scratch rectangle, so r must not be kept after this
        // call; super.getBounds() leaves out the line-width padding.
        Rectangle r = Rectangle.SINGLETON;
        r.setBounds(super.getBounds());

        // An extent of 0 is painted as a full ellipse, and the value goes to fillArc as the sweep
        // length from startAngle.
        int endAngle = mAngleExtent == 0 ? END_ANGLE_FULL : mAngleExtent;
        int startAngle = mStartAngle;
        graphics.fillArc(r, startAngle, endAngle);
    }

    @Override
    protected void outlineShape(Graphics graphics)
    {
        Rectangle r = Rectangle.SINGLETON;
        r.setBounds(super.getBounds());

        int endAngle = mAngleExtent == 0 ? END_ANGLE_FULL : mAngleExtent;

        // calculate center, start and end angles and start point
        Point center = new Point(r.x + r.width / 2, r.y + r.height / 2);
        // Both ends pass through SWTDevice.calculateEllipseAngle with the bounds size, and the
        // path sweep is the difference of the two converted angles.
        int startAngle = SWTDevice.calculateEllipseAngle(mStartAngle, r.width, r.height);
        endAngle = SWTDevice.calculateEllipseAngle(mStartAngle + endAngle, r.width, r.height);
        Point arcStartPoint = SWTDevice.calculateArcPoint(startAngle, r.x, r.y, r.width, r.height);

        // The SWT Path holds a native resource, so it is disposed in the finally block even when
        // drawing fails.
        Path path = new Path(Display.getCurrent());

        try
        {
            path.addArc(r.x, r.y, r.width, r.height, startAngle, endAngle - startAngle);
            // The two lines to the center and back are added only when the extent is not a full
            // 360 degrees, which turns the arc into a pie slice.
            if (mAngleExtent != 0 && mAngleExtent != END_ANGLE_FULL)
            {
                path.lineTo(center.x, center.y);
                path.lineTo(arcStartPoint.x, arcStartPoint.y);
            }

            path.close();

            graphics.drawPath(path);
        }
        finally
        {
            path.dispose();
        }
    }

    /**
     * The second argument is stored as the extent from startAngle, and a value of 0 is drawn as a
     * full ellipse.
     */
    public void setAngles(int startAngle, int endAngle)
    {
        mStartAngle = startAngle;
        mAngleExtent = endAngle;
    }

    public void setTransparent(boolean transparent)
    {
        mTransparentFigure = transparent;
    }

    public boolean isTransparent()
    {
        return mTransparentFigure;
    }

    public void setTolerance(int tolerance)
    {
        // The tolerance times 1000 is mapped through modelToScreen, and containsPoint uses
        // whichever is larger, this value or half the line width.
        mToleranceInTwips = (int) DesignerXYLayoutPolicy.modelToScreen(tolerance * 1000.0);
    }
}
