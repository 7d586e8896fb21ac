package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

import java.util.ArrayList;

/**
 * Helper class which provides information about how to cut a line into pieces at the locations
 * of the "wrap-text" elements.
 *
 */
public class HoleCutter {
    /** holds the list of holes, sorted by their bottom coordinate */
    private final ArrayList<Hole> mActiveHoles = new ArrayList<>();

    /**
     * Add a new hole.
     * The new hole must be relative to the top of the page the intervals belong to.
     * @param wrap the line gap strategy
     * @param left the left x coordinate of the hole's bounding box
     * @param top the top y coordinate of the hole's bounding box
     * @param right the right x coordinate of the hole's bounding box
     * @param bottom the bottom y coordinate of the hole's bounding box
     */
    public void addHole(WrapText wrap,  int left, int top, int right, int bottom) {
        // Keeps the list sorted by ascending bottom. A hole goes after all holes with the same
        // bottom, e.g. bottoms [10, 30]: adding 20 inserts at 1, adding 30 inserts at 2.
        int idx = mActiveHoles.size();
        for (int i = 0; i < mActiveHoles.size(); i++) {
            if (mActiveHoles.get(i).mBottom > bottom) {
                idx = i;
                break;
            }
        }
        mActiveHoles.add(idx, new Hole(wrap, left, top, right, bottom));
    }

    /**
     * Get the cuts for a line.
     * The location of the line must be relative to the top of the page the intervals belong to.
     * @param left the left x coordinate of the line
     * @param top the top y coordinate of the line
     * @param right the right x coordinate of the line
     * @param bottom the bottom y coordinate of the line
     * @param minWidth the minimum width the remaining line gap should have
     * @return the line gaps, or null if no hole intersects the line
     */
    public LineGaps cutLineAt(int left, int top, int right, int bottom, int minWidth) {
        // Each pass cuts the line with holes from startAt onward. If the gap is too narrow, the
        // line moves below a hole and the next pass starts one hole later.
        int startAt = 0;
        while (true) {
            LineGaps gaps = new LineGaps(left, right, top);
            int count = mActiveHoles.size();
            boolean cut = false;
            int firstIntersection = startAt;
            for (int i = startAt; i < count; i++) {
                Hole h = mActiveHoles.get(i);
                if (h.intersects(left, top, right, bottom)) {
                    h.cutLine(gaps);
                    if (!cut) {
                        firstIntersection = i;
                    }
                    cut = true;
                }
            }
            // No intersecting hole on the first pass means the line needs no cutting. This
            // includes the case of no holes at all.
            if (!cut && startAt == 0) {
                return null;
            }
            // Once all holes are used up, the gaps are returned even if narrower than minWidth.
            // Width can be negative when a START and an END hole overlap, e.g. start 100, end 50
            // gives -50.
            if (gaps.getWidth() >= minWidth || startAt == count) {
                return gaps;
            }
            int height = bottom - top;
            // The "+1" is needed because intersects() treats touching edges as overlapping.
            // Math.max ensures the line never moves up, and the returned gaps carry this moved
            // top.
            top = Math.max(top, mActiveHoles.get(firstIntersection).mBottom + 1);
            bottom = top + height;
            startAt += 1;
        }
    }

    public static class LineGaps {
        private int mStart;
        private int mEnd;
        private int mTop;

        public LineGaps(int start, int end, int top) {
            mStart = start;
            mEnd = end;
            mTop = top;
        }

        public int getStart() {
            return mStart;
        }

        void setStart(int start) {
            mStart = start;
        }

        public int getEnd() {
            return mEnd;
        }

        void setEnd(int end) {
            mEnd = end;
        }

        public int getTop() {
            return mTop;
        }

        void setTop(int top) {
            mTop = top;
        }

        public int getWidth() {
            return mEnd - mStart;
        }

        public void shift(int x, int y) {
            mStart += x;
            mEnd += x;
            mTop += y;
        }
    }

    /**
     * A hole the line has to be cut with.
     */
    public static class Hole {
        private WrapText mWrap;
        private int mStart;
        private int mTop;
        private int mEnd;
        private int mBottom;

        public Hole(WrapText wrap, int start, int top, int end, int bottom) {
            mWrap = wrap;
            mStart = start;
            mTop = top;
            mEnd = end;
            mBottom = bottom;
        }

        /**
         * All bounds are inclusive, so a hole whose bottom equals the line's top still intersects.
         */
        public boolean intersects(int start, int top, int end, int bottom) {
            if (mTop > bottom) {
                return false;
            }
            if (mBottom < top) {
                return false;
            }
            if (mStart > end) {
                return false;
            }
            if (mEnd < start) {
                return false;
            }
            return true;
        }


        public void cutLine(LineGaps gaps) {
            // START limits the gap's end to the hole's start, END moves the gap's start to the
            // hole's end. Any other value leaves the gaps unchanged.
            switch (mWrap) {
                case START:
                    gaps.setEnd(Math.min(gaps.getEnd(), mStart));
                    break;
                case END:
                    gaps.setStart(Math.max(gaps.getStart(), mEnd));
                    break;
            }
        }

        @Override
        public String toString() {
            return "Hole(" + mStart + "," + mTop + "," + mEnd + "," + mBottom + ")";
        }
    }
}
