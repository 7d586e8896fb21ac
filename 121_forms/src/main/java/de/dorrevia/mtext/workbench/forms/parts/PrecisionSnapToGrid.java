/*
 * Snaps rectangle edges to a grid using double precision, so fractional positions from non-integer
 * zoom are kept. The constructor reads the grid spacing and origin once from the container's
 * viewer properties. snapRectangle measures each requested edge's distance to the nearest grid
 * line in the content pane's coordinates and collects these offsets in a correction rectangle. It
 * then converts the correction back to absolute coordinates and adds it to the caller's result.
 * Directions it handles are cleared from the returned flags, so only the unhandled ones are passed
 * back.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.SnapToHelper;

/**
 * 
 * Grid snapping like org.eclipse.gef.SnapToGrid, but uses PrecisionRectangle and
 * PrecisionPoints for correct handling of rectangles and snapping with non
 * integer zoom factors.
 * 
 *
 */
public class PrecisionSnapToGrid extends SnapToHelper {

	/**
	 * Edit part whose content pane gives the coordinate space in which grid lines are measured.
	 */
	private final GraphicalEditPart mContainer;
    /**
     * Grid spacing per axis in content-pane units; snapRectangle skips an axis whose spacing is
     * not positive.
     */
    private double mGridX;
    private double mGridY;
    /**
     * Position of grid line zero; every edge is measured relative to it before the remainder is
     * taken.
     */
    private PrecisionPoint mOrigin;
    
    
    /**
     * Constructor.
     * 
     * @param container the container edit part
     */
    public PrecisionSnapToGrid(GraphicalEditPart container)
    {
        mContainer = container;
        Dimension spacing = (Dimension)container.getViewer().getProperty(
                SnapToGrid.PROPERTY_GRID_SPACING);
        if (spacing != null)
        {
            mGridX = spacing.preciseWidth();
            mGridY = spacing.preciseHeight();
        }
        // A missing spacing property leaves both fields at 0.0, so a missing property and an
        // explicit zero both fall back to 12.0.
        if (mGridX == 0.0) mGridX = 12.0;
        if (mGridY == 0.0) mGridY = 12.0;

        Point loc =
            (Point)container.getViewer().getProperty(SnapToGrid.PROPERTY_GRID_ORIGIN);
        // Without an origin property the grid lines start at (0,0).
        if (loc != null)
            mOrigin = new PrecisionPoint(loc.preciseX(), loc.preciseY());
        else
            mOrigin = new PrecisionPoint();
    }

    
    /**
     * @see SnapToHelper#snapRectangle(Request, int, PrecisionRectangle, PrecisionRectangle)
     */
    public int snapRectangle(Request request,
                                    int snapLocations,
                                    PrecisionRectangle rect,
                                    PrecisionRectangle result)
    {
        // Works on a copy so that makeRelative does not change the caller's rectangle.
        rect = rect.getPreciseCopy();
        makeRelative(mContainer.getContentPane(), rect);
        // The empty correction goes through the same relative conversion, and makeAbsolute below
        // converts it back, so the pane's translation cancels out and only the scaled offsets
        // remain.
        PrecisionRectangle correction = new PrecisionRectangle();
        makeRelative(mContainer.getContentPane(), correction);

        // snap the edges to the grid lines independently:
        if (mGridX > 0 && (snapLocations & EAST) != 0)
        {
            // IEEEremainder gives the signed distance to the nearest grid multiple, within half a
            // grid either way: right = 29 with grid 12 gives 5, so the width shrinks by 5 to end
            // at 24; right = 31 gives -5, so the width grows to end at 36.
            double w2 = rect.preciseRight() - mOrigin.x;
            double remainder = Math.IEEEremainder(w2, mGridX);
            correction.setPreciseWidth(correction.preciseWidth() - remainder);
            snapLocations &= ~EAST;
        }
        // WEST moves x and changes the width by the opposite amount, so the right edge stays put
        // (x = 14 with grid 12: remainder 2, x becomes 12, width grows by 2). HORIZONTAL moves x
        // only and keeps the width.
        if ((snapLocations & (WEST | HORIZONTAL)) != 0 && mGridX > 0)
        {
            double remainder = Math.IEEEremainder(rect.preciseX() - mOrigin.x, mGridX);
            correction.setPreciseX(correction.preciseX() - remainder);
            if ((snapLocations & HORIZONTAL) == 0)
                correction.setPreciseWidth(correction.preciseWidth() + remainder);
            snapLocations &= ~(WEST | HORIZONTAL);
        }

        // Same as EAST, but on the vertical axis: the bottom edge is snapped by changing the
        // height.
        if ((snapLocations & SOUTH) != 0 && mGridY > 0)
        {
            double remainder = Math.IEEEremainder(rect.preciseBottom() - mOrigin.y, mGridY);
            correction.setPreciseHeight(correction.preciseHeight() - remainder);
            snapLocations &= ~(SOUTH);
        }

        // NORTH keeps the bottom edge fixed by compensating the height; VERTICAL shifts y only.
        if ((snapLocations & (NORTH | VERTICAL)) != 0 && mGridY > 0)
        {
            double remainder = Math.IEEEremainder(rect.preciseY() - mOrigin.y, mGridY);
            correction.setPreciseY(correction.preciseY() - remainder);
            if ((snapLocations & VERTICAL) == 0)
            {
                correction.setPreciseHeight(correction.preciseHeight() + remainder);
            }
            snapLocations &= ~(NORTH | VERTICAL);
        }
        
        makeAbsolute(mContainer.getContentPane(), correction);

        // The correction is added to whatever result already holds, so result must contain the
        // rectangle being adjusted.
        result.setPreciseX(result.preciseX() + correction.preciseX());
        result.setPreciseY(result.preciseY() + correction.preciseY());
        result.setPreciseWidth(result.preciseWidth() + correction.preciseWidth());
        result.setPreciseHeight(result.preciseHeight()+correction.preciseHeight());
        // The returned flags keep only the directions not snapped here, including any on an axis
        // skipped because its spacing was not positive.
        return snapLocations;
    }

}
