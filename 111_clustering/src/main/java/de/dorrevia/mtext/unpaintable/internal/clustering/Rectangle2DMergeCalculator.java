package de.dorrevia.mtext.unpaintable.internal.clustering;

import java.awt.geom.Rectangle2D;

/**
 * Implements agglomerative clustering by merging bounding boxes based on their AABB bounding boxes.
 */
public class Rectangle2DMergeCalculator implements AGNESAlgorithm.MergeCalculator<Rectangle2D> {

    private final double mMergeConstantGain;

    public Rectangle2DMergeCalculator(double mergeConstantGain) {
        mMergeConstantGain = mergeConstantGain;
    }

    @Override
    public Rectangle2D merge(Rectangle2D itemA, Rectangle2D itemB) {
        // The result is a new rectangle; the inputs are left unchanged.
        Rectangle2D merged = new Rectangle2D.Double();
        Rectangle2D.union(itemA, itemB, merged);
        return merged;
    }

    @Override
    public double getMergeGain(Rectangle2D itemA, Rectangle2D itemB) {
        // Area of the bounding box of both items
        double minX = Math.min(itemA.getMinX(), itemB.getMinX());
        double minY = Math.min(itemA.getMinY(), itemB.getMinY());
        double maxX = Math.max(itemA.getMaxX(), itemB.getMaxX());
        double maxY = Math.max(itemA.getMaxY(), itemB.getMaxY());
        // Example: A(0,0,2,2) and B(3,0,2,2) give a 5x2 box of area 10.
        double areaMerged = (maxX - minX) * (maxY - minY);

        // Area of each item
        double areaA = itemA.getWidth() * itemA.getHeight();
        double areaB = itemB.getWidth() * itemB.getHeight();

        // Results in the area gain plus a constant gain so that small elements are merged
        return mMergeConstantGain + areaA + areaB - areaMerged;
    }
}
