package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.format.configuration.BorderBoxContext;
import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Formats all geometric lines for a collection of boundaries.
 */
public class BordersFormatter {

    private Intersections mIntersections;

    /**
     * Formats and executes all boundaries on the given content view.
     * <p>
     * Creates a sub box for inserting the polygons representing the borders.
     * </p>
     * @param boundariesRegister the boundaries register containing all
     * boundaries to be formatted and executed
     * @param factory the factory to create a sub view and the boundary shape
     * views
     */
    public void format(FormattableBoundariesRegister boundariesRegister, ViewFactory factory) {
        format(boundariesRegister, true, factory);
    }

    /**
     * Formats the given borders without executing them.
     * @param boundariesRegister the boundaries register containing all
     * boundaries to be formatted
     */
    public void format(FormattableBoundariesRegister boundariesRegister) {
        format(boundariesRegister, false, null);
    }

    /**
     * With executeBoundaries false, factory is never used and may be null. An empty register
     * leaves mIntersections unchanged.
     */
    private void format(FormattableBoundariesRegister boundariesRegister, boolean executeBoundaries, ViewFactory factory) {
        if (boundariesRegister.isEmpty()) {
            return;
        }

        // iterate to format all the box borders
        formatBox(boundariesRegister);

        if (executeBoundaries) {
            Collection<BoundaryCommand> finalBoundaries = boundariesRegister.getFinal();
            if (finalBoundaries.isEmpty()) {
                return;
            }

            // The border sub box is created only when there are final boundaries to execute.
            initializeBorderBoxView(boundariesRegister, factory);

            BorderBoxView borderBoxView = boundariesRegister.getBorderBoxView();
            Point size = borderBoxView.getSize();

            // The box may only grow downward. Example: size (200,100) and a bottom boundary with
            // top 98 and height 4 give y 102, so both boxes become (200,102). Width is never
            // changed.
            int maxBottom = size == null ? -1 : size.getY();
            BorderBoxContext boundaryExecutionContext = new BorderBoxContext(factory, borderBoxView);
            for (BoundaryCommand boundary : finalBoundaries) {
                boundary.execute(boundaryExecutionContext);

                if (size != null && boundary.isPositionUpdateCandidate() && Orientation.BOTTOM.equals(boundary.getOrientation())) {
                    // we cannot have the bottom lines of any box above the box content (which can be multiple lines)
                    // so we have to update the position here
                    int y = boundary.getTop() + boundary.getHeight();
                    if (y > maxBottom) {
                        size = Point.valueOf(size.getX(), y);

                        borderBoxView.setSize(size);
                        boundariesRegister.getBorderBoxParent().setSize(size);
                        maxBottom = y;
                    }
                }
            }
        }
    }

    private void initializeBorderBoxView(FormattableBoundariesRegister boundariesRegister, ViewFactory factory) {
        BoxView borderBoxParent = boundariesRegister.getBorderBoxParent();
        // The sub box takes the parent's direction and size at the parent's origin. It is
        // registered so that getBorderBoxView returns it.
        BorderBoxView borderBoxView = factory.appendBorderBox(borderBoxParent, borderBoxParent.getDirection());
        borderBoxView.setPosition(Point.ZERO);
        borderBoxView.setSize(borderBoxParent.getSize());

        boundariesRegister.setBorderBoxView(borderBoxView);
    }

    private void formatBox(FormattableBoundariesRegister register) {
        mIntersections = new Intersections();

        // The buffer is processed before the top, bottom, left, right and other lists are read.
        register.processBuffer();

        ArrayList<BoundaryCommand> targetBoundaries = new ArrayList<>();

        ParallelBoundariesMerge intervalsMerge = new ParallelBoundariesMerge();
        intervalsMerge.merge(targetBoundaries, register.getTop(), register.getBottom());
        intervalsMerge.merge(targetBoundaries, register.getLeft(), register.getRight());

        // Inactive other boundaries are left out of formatting and of the final list.
        for (BoundaryCommand boundary : register.getOther()) {
            if (boundary.isActive()) {
                targetBoundaries.add(boundary);
            }
        }

        // Intersections are searched on the position-sorted list. The final order is set later by
        // width.
        Collections.sort(targetBoundaries, new BoundaryCommand.BoundaryPositionComparator());

        mIntersections.findBoundariesIntersection(targetBoundaries);

        // Merge positions are updated only after intersections are found, and before extension and
        // segment calculation.
        intervalsMerge.postMergePositionUpdate(targetBoundaries);

        mIntersections.boundariesExtension();

        mIntersections.calculateIntersectionSegments();

        soloBoundarySegmentCalculation(targetBoundaries);

        Collections.sort(targetBoundaries, new BoundaryCommand.BoundaryWidthComparator());
        register.setFinal(targetBoundaries);
    }

    private void soloBoundarySegmentCalculation(Collection<BoundaryCommand> boundaries) {
        for (BoundaryCommand boundary : boundaries) {
            if (boundary.getLineSegments().isEmpty()) {
                // A boundary with no intersection segments still gets a single segment.
                boundary.addSingleSegment();
            }
        }
    }

    /**
     * Gets the current intersections state.
     * @return the intersections, may be <code>null</code> if not initialized
     */
    Intersections getIntersections() {
        return mIntersections;
    }

}
