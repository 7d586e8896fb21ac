/*
 * Contract for a ruler view that can be hidden, report its visibility and resize, either to a
 * given RegionInfo or without one. RegionInfo carries a page position and size plus a region
 * position and size.
 */
package de.dorrevia.mtext.tonic.editor.controller;

public interface AbstractRulerAdapter {
    void hide();

    boolean isVisible();

    void updateSize(RegionInfo regionInfo);

    void updateSize();

    RegionInfo getRegionInfo();

    /**
     * The page position is a mutable double and the only field that can change after construction;
     * the three int sizes and positions are fixed.
     */
    public class RegionInfo {
        private final int mPageSize;
        private final int mRegionPosition;
        private final int mRegionSize;
        private double mPagePosition;

        public RegionInfo(double pagePosition, int pageSize, int regionPosition, int regionSize) {
            mPagePosition = pagePosition;
            mPageSize = pageSize;
            mRegionPosition = regionPosition;
            mRegionSize = regionSize;
        }

        public void setPagePositionPx(double pagePosition) {
            this.mPagePosition = pagePosition;
        }

        public double getPagePosition() {
            return mPagePosition;
        }

        public int getPageSize() {
            return mPageSize;
        }

        public int getRegionPosition() {
            return mRegionPosition;
        }

        public int getRegionSize() {
            return mRegionSize;
        }
    }
}
