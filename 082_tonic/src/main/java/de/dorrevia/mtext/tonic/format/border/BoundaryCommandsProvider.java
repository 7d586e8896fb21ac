/*
 * Creates border commands for a box's four sides and registers them, and computes accumulated
 * offsets of nested formatters. A side gets a command only when its line style exists, has a type
 * other than NONE and has a positive width; otherwise null is handed to the register. The two
 * static helpers walk parent chains and sum positions up to a given ancestor.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.helper.ContentAware;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class BoundaryCommandsProvider {
    private final BoundariesRegister mBoundariesRegister;
    private final boolean mIsMergable;

    public BoundaryCommandsProvider(BoundariesRegister boundariesRegister) {
        this(boundariesRegister, true);
    }

    public BoundaryCommandsProvider(BoundariesRegister boundariesRegister, boolean isMergable) {
        mBoundariesRegister = boundariesRegister;
        mIsMergable = isMergable;
    }

    /**
     * Add bounding boxes, and return the bottom bbox, or null if no bottom bbox exists.
     */
    public BoundaryCommand initiateBoundaries(Borders borders, ParentedView view, DimensionsContainer dimensions, boolean shiftBottomLine, boolean rtl) {
        // In right-to-left layout the left and right styles swap, so the LEFT command draws the
        // style given as right.
        BoundaryCommand bottom = null;
        if (borders != null) {
            mBoundariesRegister.addBoundary(createBoundary(rtl ? borders.getRight() : borders.getLeft(), Orientation.LEFT, view, dimensions));
            mBoundariesRegister.addBoundary(createBoundary(rtl ? borders.getLeft() : borders.getRight(), Orientation.RIGHT, view, dimensions));
            mBoundariesRegister.addBoundary(createBoundary(borders.getTop(), Orientation.TOP, view, dimensions));
            bottom = createBoundary(borders.getBottom(), Orientation.BOTTOM, view, dimensions);
            // A shifted bottom line is marked before registration, so its half width is already in
            // BORDER_WIDTHS.
            if (shiftBottomLine && bottom != null) {
                bottom.setPositionUpdateCandidate();
            }
            mBoundariesRegister.addBoundary(bottom);
        }
        return bottom;
    }

    /**
     * The replacement is null when line is null, NONE or not positively wide.
     */
    public void replaceBottomLine(BoundaryCommand original, LineStyle line, ParentedView view, DimensionsContainer dimensions) {
        mBoundariesRegister.replaceBoundary(original, createBoundary(line, Orientation.BOTTOM, view, dimensions));
    }

    private BoundaryCommand createBoundary(LineStyle line, Orientation orientation, ParentedView view, DimensionsContainer dimensions) {
        if (line == null || line.getStyle() == LineType.NONE || line.getWidth().getMpt() <= 0) {
            return null;
        }
        return new BoundaryCommand(view, orientation, line, dimensions, mIsMergable);
    }

    /**
     * Sums boundary box positions from boundariesAware up its parent chain, stopping before
     * lastFormatter or at a missing parent or missing dimensions, so the result is relative to
     * lastFormatter. Example: a box at (100, 200) inside a parent at (1000, 0) directly under
     * lastFormatter gives (1100, 200). boundariesAware must not be null, because its dimensions
     * are read before the loop.
     */
    public static DimensionsContainer calculateBoundaryBoxDimensions(BoundariesAware boundariesAware, BoundariesAware lastFormatter) {
        int xPos = 0;
        int yPos = 0;
        DimensionsContainer sizeAware = boundariesAware.getBounariesBoxDimensions();
        DimensionsContainer dimensions = sizeAware;
        while (boundariesAware != null && dimensions != null && boundariesAware != lastFormatter) {
            Point position = dimensions.getPosition();
            if (position != null) {
                xPos += position.getX();
                yPos += position.getY();
            }
            boundariesAware = boundariesAware.getBoundariesAwareParent();
            if (boundariesAware != null) {
                dimensions = boundariesAware.getBounariesBoxDimensions();
            }
        }
        // The starting box's own dimensions are wrapped with the summed position.
        return new DimensionsContainer.DecoratedDimensionsContainer(Point.valueOf(xPos, yPos), Point.ZERO, sizeAware);
    }


    /**
     * Same walk over content formatters using their top-left points; when lastFormatter is not in
     * the chain, it sums up to the root.
     */
    public static Point calculateContentBoxPosition(ContentAware formatter, ContentAware lastFormatter) {
        int xPos = 0;
        int yPos = 0;
        while (formatter != null && formatter != lastFormatter) {
            Point position = formatter.getTopLeft();
            if (position != null) {
                xPos += position.getX();
                yPos += position.getY();
            }
            formatter = formatter.getParent();
        }
        return Point.valueOf(xPos, yPos);
    }
}
