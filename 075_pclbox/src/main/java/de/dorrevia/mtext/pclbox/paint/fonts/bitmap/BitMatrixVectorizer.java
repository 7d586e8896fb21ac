/*
 * Turns a bitmap into a vector outline by walking pixel edges. vectorize builds four edge matrices
 * marking which sides of each set pixel border a clear pixel or the matrix border. It then scans
 * for unused top edges and traces a closed contour from each, erasing edges as it goes and adding
 * a path point only at corners. All tracing state lives in instance fields that are cleared when
 * vectorize returns.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.bitmap;

import java.awt.Point;
import java.awt.geom.Path2D;
import java.util.Arrays;

final class BitMatrixVectorizer {

    /**
     * Edge d (0 top, 1 right, 2 bottom, 3 left) is walked in DIRECTIONS[d], which goes clockwise
     * round a pixel in y-down coordinates and keeps the set pixel on the walker's right.
     */
    private static final Point[] DIRECTIONS = {
            new Point(1, 0), new Point(0, 1), new Point(-1, 0), new Point(0, -1)
    };

    /**
     * The corner where edge d starts, relative to the pixel's top-left: the right edge starts at
     * (x + 1, y) and the bottom edge at (x + 1, y + 1).
     */
    private static final Point[] EDGE_ORIGIN_OFFSET = {
            new Point(0, 0), new Point(1, 0), new Point(1, 1), new Point(0, 1)
    };

    private BitMatrix mSrc;
    private BitMatrix[] mEdges = new BitMatrix[4];

    private Path2D mPath;

    private int mCurrentDirection;
    private int mDirectionTurnLeft;
    private int mDirectionTurnRight;

    private Point mStartPosition = new Point();
    private Point mCurrentPosition = new Point();

    public Path2D vectorize(BitMatrix src) {
        try {
            mSrc = src;
            makeEdgeMatrices();
            // Every edge keeps its pixel on the same side, so outer outlines and hole outlines
            // wind in opposite senses, and non-zero filling leaves holes empty.
            mPath = new Path2D.Double(Path2D.WIND_NON_ZERO);
            traceAllContours();
            // The return value is read before the finally block clears mPath, so the caller still
            // gets the path.
            return mPath;
        } finally {
            cleanup();
        }
    }

    private void makeEdgeMatrices() {
        // North edge
        mEdges[0] = new BitMatrix(mSrc.mWidth, mSrc.mHeight,
                (int x, int y) -> mSrc.get(x, y) && !mSrc.get(x, y - 1, false));
        // East edge
        mEdges[1] = new BitMatrix(mSrc.mWidth, mSrc.mHeight,
                (int x, int y) -> mSrc.get(x, y) && !mSrc.get(x + 1, y, false));
        // South edge
        mEdges[2] = new BitMatrix(mSrc.mWidth, mSrc.mHeight,
                (int x, int y) -> mSrc.get(x, y) && !mSrc.get(x, y + 1, false));
        // West edge
        mEdges[3] = new BitMatrix(mSrc.mWidth, mSrc.mHeight,
                (int x, int y) -> mSrc.get(x, y) && !mSrc.get(x - 1, y, false));
    }

    private void traceAllContours() {
        for (int y = 0; y < mSrc.mHeight; ++y) {
            for (int x = 0; x < mSrc.mWidth; ++x) {
                // Edges are erased while they are traced, so a top edge already used by an earlier
                // contour is skipped here.
                if (mEdges[0].get(x, y)) {
                    traceContourFromTopEdge(x, y);
                }
            }
        }
    }

    private void traceContourFromTopEdge(int startX, int startY) {
        // NOTE Always start with the top edge of a pixel -> that makes the tracing easier.
        //      Furthermore start tracing in clockwise rotation.
        mCurrentDirection = 0; // Top edge
        mStartPosition.setLocation(startX, startY);
        mCurrentPosition.setLocation(mStartPosition);
        mPath.moveTo(mCurrentPosition.x, mCurrentPosition.y);
        while (true) {
            // The edge is erased before any move is tested, so the walk cannot step back onto it
            // and traceAllContours will not start again from it.
            mEdges[mCurrentDirection].set(mCurrentPosition.x, mCurrentPosition.y, false); // Mark edge as processed.
            mDirectionTurnRight = (mCurrentDirection + 1) % 4;
            mDirectionTurnLeft = (mCurrentDirection + 3) % 4;
            // Closing is checked first: when the current edge ends at the start corner, the
            // contour is complete.
            if (tryClosePath()) {
                return;
            }
            // A straight step and a right turn exclude each other, but a right turn and a left
            // turn can both be possible where two pixels touch only at a corner; trying right
            // first keeps such pixels in separate contours.
            if (tryGoStraight() || tryTurnRight() || tryTurnLeft()) {
                continue;
            }
            throw new IllegalStateException("Internal error: Something went wrong in the matrix vectorization!");
        }
    }

    private boolean tryClosePath() {
        int endX = mCurrentPosition.x + EDGE_ORIGIN_OFFSET[mCurrentDirection].x + DIRECTIONS[mCurrentDirection].x;
        int endY = mCurrentPosition.y + EDGE_ORIGIN_OFFSET[mCurrentDirection].y + DIRECTIONS[mCurrentDirection].y;
        if (endX == mStartPosition.x && endY == mStartPosition.y) {
            mPath.closePath();
            return true;
        } else {
            return false;
        }
    }

    /**
     * No point is added for a straight step, so a run of collinear edges becomes one line segment.
     */
    private boolean tryGoStraight() {
        int newX = mCurrentPosition.x + DIRECTIONS[mCurrentDirection].x;
        int newY = mCurrentPosition.y + DIRECTIONS[mCurrentDirection].y;
        if (mEdges[mCurrentDirection].get(newX, newY, false)) {
            mCurrentPosition.setLocation(newX, newY);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A right turn stays on the same pixel at an outer corner, for example from its top edge to
     * its right edge.
     */
    private boolean tryTurnRight() {
        if (mEdges[mDirectionTurnRight].get(mCurrentPosition.x, mCurrentPosition.y, false)) {
            mCurrentDirection = mDirectionTurnRight;
            lineToCurrentPoint();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A left turn moves to the diagonal pixel one step ahead and one step left, at an inner
     * corner; from a top edge at (x, y) it checks the left edge of (x + 1, y - 1).
     */
    private boolean tryTurnLeft() {
        int newX = mCurrentPosition.x + DIRECTIONS[mCurrentDirection].x + DIRECTIONS[mDirectionTurnLeft].x;
        int newY = mCurrentPosition.y + DIRECTIONS[mCurrentDirection].y + DIRECTIONS[mDirectionTurnLeft].y;
        if (mEdges[mDirectionTurnLeft].get(newX, newY, false)) {
            mCurrentPosition.setLocation(newX, newY);
            mCurrentDirection = mDirectionTurnLeft;
            lineToCurrentPoint();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the start corner of the new edge, which is the point where the previous edge ended.
     */
    private void lineToCurrentPoint() {
        mPath.lineTo(
                mCurrentPosition.x + EDGE_ORIGIN_OFFSET[mCurrentDirection].x,
                mCurrentPosition.y + EDGE_ORIGIN_OFFSET[mCurrentDirection].y);
    }

    /**
     * Drops references so the matrix and edge data are not held after return; the four-slot mEdges
     * array itself is reused.
     */
    private void cleanup() {
        // Cleanup fields.
        mSrc = null;
        Arrays.fill(mEdges, null);
        mPath = null;
    }

}
