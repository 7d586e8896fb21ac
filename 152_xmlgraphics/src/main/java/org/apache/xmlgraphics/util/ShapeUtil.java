package org.apache.xmlgraphics.util;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * This class contains a number of static utility functions for diagnosing Shape objects.
 *
 **/
public class ShapeUtil {

    /**
     * The absolute tolerance is this times unit; with unit 1 a coordinate difference up to 0.025
     * counts as zero.
     */
    private static final float RELATIVE_TOLERANCE = 0.025f;

    private ShapeUtil() {}

    /**
     * Returns a new {@link Shape} object which represents the same shape
     * as the one that is passed. Consecutive {@link PathIterator#SEG_MOVETO}
     * segments collapse into the one before the next drawing segment.
     * {@link PathIterator#SEG_CLOSE} segments that do not follow a drawing
     * segment are discarded.
     *
     * @param shape a {@link Shape} object to be used in order to create a clean up version
     * @return a {@link Shape} object of {@link Path2D.Double} based on the same shape as
     *            the <code>shape</code> parameter.
     */
    public static Shape cloneWithCleanup(Shape shape) {

        // A null transform yields the path's own coordinates.
        PathIterator it = shape.getPathIterator(null);
        int windingRule = it.getWindingRule();

        Path2D result = new Path2D.Double(windingRule);

        // Support variable
        boolean isDrawing = false;
        double[] firstPoint = new double [2];
        double[] currentPosition = new double [2];
        double[] coords = new double [6];

        // Start parsing given Shape
        while (!it.isDone()) {
            // A MOVETO is not copied when read. The moveTo is emitted only before the next drawing
            // segment, at the last known position. So MOVETO(0,0), MOVETO(5,5), LINETO(9,5)
            // becomes moveTo(5,5), lineTo(9,5), and a trailing MOVETO is dropped.
            int currentSegment = it.currentSegment(coords);

            // Fix MOVETO following CLOSE
            if (!isDrawing
                    && (   currentSegment == PathIterator.SEG_LINETO
                        || currentSegment == PathIterator.SEG_QUADTO
                        || currentSegment == PathIterator.SEG_CUBICTO)) {
                result.moveTo(currentPosition[0], currentPosition[1]);
                firstPoint[0] = currentPosition[0];
                firstPoint[1] = currentPosition[1];
                isDrawing = true;
            }

            // Check the segment
            switch (currentSegment) {
            case PathIterator.SEG_CLOSE:
                if (isDrawing) {
                    result.closePath();
                    isDrawing = false;
                    // After a close the pen returns to the subpath start, so a drawing segment
                    // without a new MOVETO opens a subpath there.
                    currentPosition[0] = firstPoint[0];
                    currentPosition[1] = firstPoint[1];
                } // else discard the segment
                break;
            case PathIterator.SEG_CUBICTO:
                result.curveTo(coords[0], coords[1],
                                         coords[2], coords[3],
                                         coords[4], coords[5]);
                currentPosition[0] = coords[4];
                currentPosition[1] = coords[5];
                break;
            case PathIterator.SEG_LINETO:
                result.lineTo(coords[0], coords[1]);
                currentPosition[0] = coords[0];
                currentPosition[1] = coords[1];
                break;
            case PathIterator.SEG_MOVETO:
                isDrawing = false;
                currentPosition[0] = coords[0];
                currentPosition[1] = coords[1];
                break;
            case PathIterator.SEG_QUADTO:
                result.quadTo(coords[0], coords[1],
                                        coords[2], coords[3]);
                currentPosition[0] = coords[2];
                currentPosition[1] = coords[3];
                break;
            default: /* Should not happen */
                throw new IllegalStateException("Invalid path segment - this shouldn't happen.");
            }

            it.next(); // Iterate
        }

        return result; // Return Path
    }

    /**
     * Check if a Shape is axis aligned. A axis aligned shape is formed of
     * line segments and points have a constant Y and/or X. No curves or other shapes are
     * allowed.
     *
     * @param shape a {@link Shape} object to be tested.
     * @return true if <code>shape</code> is axis aligned, false otherwise.
     */
    public static final boolean isAxisAligned(Shape shape) {

        // The tolerance is absolute in path units, 0.025 however large the shape is.
        final double unit = 1; // We use the path coordinates as a unit

        // Support variable
        double[] dstPts = new double [6];
        double[] currentPosition = new double [2];
        double[] openingCoords = new double [2];
        PathIterator it = shape.getPathIterator(null);

        // Start parsing given path
        while (!it.isDone()) {
            int currentSegment = it.currentSegment(dstPts);

            // Check current segment
            switch (currentSegment) {
            case PathIterator.SEG_MOVETO:
                openingCoords[0] = dstPts[0];
                openingCoords[1] = dstPts[1];
                currentPosition[0] = dstPts[0];
                currentPosition[1] = dstPts[1];
                break;
            case PathIterator.SEG_LINETO:
                // A segment passes if either coordinate stays within tolerance, so (0,0) to
                // (10,0.02) counts as horizontal.
                if (isZero(currentPosition[0] - dstPts[0], unit)
                 || isZero(currentPosition[1] - dstPts[1], unit)) {
                    currentPosition[0] = dstPts[0];
                    currentPosition[1] = dstPts[1];
                } else {
                    return false; // Non axis aligned segment
                }
                break;
            // The implicit closing segment back to the last MOVETO must pass the same test.
            case PathIterator.SEG_CLOSE:
                if (isZero(currentPosition[0] - openingCoords[0], unit)
                 || isZero(currentPosition[1] - openingCoords[1], unit)) {
                    currentPosition[0] = openingCoords[0];
                    currentPosition[1] = openingCoords[1];
                } else {
                    return false; // Return to start position is not axis aligned
                }
                break;
            default:
                // Any curve rejects the shape, even a degenerate one.
                return false;
            }

            it.next(); // Iterate
        }

        // An empty path is reported as axis aligned.
        return true; // Everything is axis aligned
    }

    /**
     * Check if a Shape is rectangular. The shape may only contain up to four line segments
     * turning consistently in one direction, with a single move and a single close.
     * No curves or other shapes are allowed.
     *
     * @param shape a {@link Shape} object to be tested.
     * @return true if <code>shape</code> is rectangular, false otherwise.
     */
    public static final boolean isRectangular(Shape shape) {

        final double unit = 1; // We use the path coordinates as a unit

        // Support variable
        double[] dstPts = new double [6];
        double[] currentPosition = new double [2];
        double[] openingCoords = new double [2];
        double[] lastDirection = new double [2];
        double[] direction = new double [2];
        // [0] stays true while every turn has a cross product of 0 or more, [1] while every turn
        // has 0 or less; the path passes only while at least one holds.
        boolean[] rotationFlags = new boolean [] {true, true};
        int numLines = 0;
        int numMoves = 0;
        int numCloses = 0;
        PathIterator it = shape.getPathIterator(null);

        // Start parsing given path
        while (!it.isDone()) {
            int currentSegment = it.currentSegment(dstPts);

            // Check current segment
            switch (currentSegment) {
            case PathIterator.SEG_MOVETO:
                openingCoords[0] = dstPts[0];
                openingCoords[1] = dstPts[1];
                currentPosition[0] = dstPts[0];
                currentPosition[1] = dstPts[1];
                ++numMoves;
                break;
            case PathIterator.SEG_LINETO:
               direction[0] = dstPts[0] - currentPosition[0];
               direction[1] = dstPts[1] - currentPosition[1];
               // Each axis is reduced to -1, 0 or 1, so sides of any length compare alike.
               calculateSignum(direction, unit);
               updateRotationFlags(lastDirection, direction, rotationFlags);
               currentPosition[0] = dstPts[0];
               currentPosition[1] = dstPts[1];
               lastDirection[0] = direction[0];
               lastDirection[1] = direction[1];
               ++numLines;
               break;
            case PathIterator.SEG_CLOSE:
                direction[0] = openingCoords[0] - currentPosition[0];
                direction[1] = openingCoords[1] - currentPosition[1];
                calculateSignum(direction, unit);
                // A close that is already at the start adds no side; otherwise the closing side is
                // counted and checked like a line.
                if (direction[0] != 0 || direction[1] != 0) {
                    updateRotationFlags(lastDirection, direction, rotationFlags);
                    lastDirection[0] = direction[0];
                    lastDirection[1] = direction[1];
                    ++numLines;
                }
                ++numCloses;
                break;
            default:
                return false;
            }

            // Checked after every segment so a long path fails early. The square (0,0), (10,0),
            // (10,10), (0,10) plus close gives directions (1,0), (0,1), (-1,0), (0,-1); each turn
            // has cross product 1, so only [0] survives.
            if (numLines > 4 || numMoves > 1 || numCloses > 1
                || (!rotationFlags[0] && !rotationFlags[1])) {
                return false;
            }

            it.next(); // Iterate
        }

        // A path that never closes, and an empty one, are not rectangular.
        return (numCloses == 1 && ((rotationFlags)[0] || (rotationFlags)[1]));
    }

    private static void calculateSignum(double[] vector, double unit) {
        for (int i = 0; i < vector.length; ++i) {
            if (isZero(vector[i], unit)) {
                vector[i] = 0;
            } else {
                vector[i] = Math.signum(vector[i]);
            }
        }
    }

    private static void updateRotationFlags(double[] lastDirection, double[] direction,
            boolean[] rotationFlags) {
        // A side that moves on both axes is diagonal and clears both flags for good.
        if (direction[0] != 0 && direction[1] != 0) {
            rotationFlags[0] = false;
            rotationFlags[1] = false;
        } else {
            // The first side is compared with (0,0), giving 0 and keeping both flags. With signum
            // directions the cross product is -1, 0 or 1.
            int rotation = (int)((lastDirection[0] * direction[1]) - (lastDirection[1] * direction[0]));
            rotationFlags[0] &= (rotation >= 0);
            rotationFlags[1] &= (rotation <= 0);
        }
    }


    /**
     * Check that a length is zero within a given tolerance range.
     *
     * @param length the length to test
     * @param unit the unit of measure to use as a reference.
     * @return true if the <code>length</code> parameter can be considered as zero.
     */
    private static final boolean isZero(double length, double unit) {
        double absoluteTolerance = RELATIVE_TOLERANCE * unit;
        // Both bounds are inclusive.
        return length <=  absoluteTolerance
            && length >= -absoluteTolerance;
    }

}
