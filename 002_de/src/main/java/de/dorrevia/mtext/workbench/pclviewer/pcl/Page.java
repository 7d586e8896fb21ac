package de.dorrevia.mtext.workbench.pclviewer.pcl;

import de.dorrevia.mtext.pclbox.tools.summary.PCLSummary;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class Page {
    public final int mNumber;
    public final PCLSummary.PCLSummaryPage mSummary;
    /**
     * Always holds the unrotated size. Rotation only changes how the width and height are
     * reported.
     */
    private final Rectangle2D.Double mPageArea;
    private int mRotationStep = 0;

    public Page(PCLSummary.PCLSummaryPage summary) {
        mSummary = summary;
        mNumber = summary.mPageNumber;

        // Sizes are rounded to whole units, for example 612.4 x 791.6 becomes 612 x 792.
        int width = (int) Math.round(summary.mSize.mWidth);
        int height = (int) Math.round(summary.mSize.mHeight);
        mPageArea = new Rectangle2D.Double(0, 0, width, height);
    }

    public void moveTo(double x, double y) {
        moveToX(x);
        moveToY(y);
    }

    public void moveToX(double x) {
        mPageArea.x = x;
    }

    public void moveToY(double y) {
        mPageArea.y = y;
    }

    /**
     * Keeps the step in 0..3. From step 3, +1 gives 0; from step 0, -1 gives 3.
     */
    public void rotate(int direction) {
        int newStep = mRotationStep + direction;
        if (newStep > 3)
            mRotationStep = 0;
        else if (newStep < 0)
            mRotationStep = 3;
        else
            mRotationStep = newStep;
    }

    /**
     * Gets the current page area. If the page is rotated the height and width are exchanged.
     *
     * @return the current page area
     */
    public Rectangle2D.Double getPageArea() {
        // Returns a new rectangle, so callers cannot change the stored area. A 600 x 800 page at
        // step 1 reports 800 x 600.
        if ((mRotationStep & 1) == 0)   // Not 90 or 270 degrees rotation
            return new Rectangle2D.Double(mPageArea.getX(), mPageArea.getY(), mPageArea.getWidth(), mPageArea.getHeight());
        else
            return new Rectangle2D.Double(mPageArea.getX(), mPageArea.getY(), mPageArea.getHeight(), mPageArea.getWidth());
    }

    public double getWidth() {
        return (mRotationStep & 1) == 0 ? mPageArea.width : mPageArea.height;
    }

    public double getHeight() {
        return (mRotationStep & 1) == 0 ? mPageArea.height : mPageArea.width;
    }

    /**
     * Provides the upper left corner of this page based on the current rotation.
     *
     * @return the upper left corner point of the page
     */
    public Point2D getLeftUpperCorner() {
        // The corner is measured in unrotated page units. For a 600 x 800 page at 90 degrees it is
        // (800, 0).
        switch (mRotationStep) {
            case 0: // 0 deg:
                return new Point2D.Double(0, 0);
            case 1: // 90 deg:
                return new Point2D.Double(mPageArea.getHeight(), 0);
            case 2: // 180 deg:
                return new Point2D.Double(mPageArea.getWidth(), mPageArea.getHeight());
            case 3:
                return new Point2D.Double(0, mPageArea.getWidth());
            default:
                return new Point2D.Double(0, 0);
        }
    }

    public int getPageRotationDegrees() {
        // Step 0..3 maps to 0, 90, 180 or 270 degrees.
        return mRotationStep * 90;

    }
}
