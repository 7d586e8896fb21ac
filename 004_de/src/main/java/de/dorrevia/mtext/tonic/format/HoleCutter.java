package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

import java.util.ArrayList;

/**
 * Keeps the active holes and narrows a line band to the space that wrapping around them leaves
 * free.
 */
public class HoleCutter
{
    /**
     * Array of active holes sorted in ascending order of their bottom.
     */
    private final ArrayList<Hole> mActiveHoles = new ArrayList<>();

    public HoleCutter()
    {
    }

    public void addHole(WrapText wrap, int left, int top, int right, int bottom)
    {
        // Insertion keeps the list sorted by bottom. Equal bottoms go after existing ones.
        // cutLineAt relies on this order when it skips down past holes.
        int idx = mActiveHoles.size();
        for (int i = 0; i < mActiveHoles.size(); ++i)
        {
            if (mActiveHoles.get(i).mBottom > bottom)
            {
                idx = i;
                break;
            }
        }
        mActiveHoles.add(idx, new Hole(wrap, left, top, right, bottom));
    }

    /**
     * Creates the slices available in the rectangle defined by left, top, right, bottom.
     *
     * @param left minimum left position available
     * @param top minimum top position available
     * @param right maximum right position available
     * @param bottom maximum bottom position available
     * @param minWidth minimum width for a slice
     * @return a LineGaps instance describing the available position where text may be placed
     * or null if no hole intersects the rectangle.
     */
    public LineGaps cutLineAt(int left, int top, int right, int bottom, int minWidth)
    {
        int startAt = 0;
        // Loop to allow to find a slice of with >= minWidth among holes
        while(true)
        {
            // Each pass starts from the full width at the current top, so the returned top is the
            // shifted one.
            LineGaps gaps = new LineGaps(left, right, top);
            int count = mActiveHoles.size();
            int firstIntersection = startAt;
            boolean cut = false;
            for (int i=startAt; i<count; ++i)
            {
                Hole h = mActiveHoles.get(i);
                if (h.intersects(left, top, right, bottom))
                {
                    h.cutLine(gaps);
                    // Ends as the first intersecting index from startAt, or startAt when there is
                    // none.
                    if (!cut)
                        firstIntersection = i;
                    cut = true;
                }
            }
            // Null only on the first pass. Later passes return the gaps even when nothing was cut.
            if (!cut && startAt==0)
                return null;
            // Once every hole has been skipped, the gaps are returned even if they are still
            // narrower than minWidth.
            if (gaps.getWidth() < minWidth && startAt!=count)
            {
                int height = bottom - top;
                // Moves the band just below that hole, keeping its height; the +1 is needed
                // because intersects counts touching edges. For example, bottom 100, top 90,
                // height 20 gives 101..121. Math.max never moves the band up.
                top = Math.max(top, mActiveHoles.get(firstIntersection).mBottom+1);
                bottom = top+height;
                startAt++;
            }
            else
                return gaps;
        }
    }

    /**
     * Represents gaps available on one line.
     */
    public static class LineGaps
    {
        private int mStart;
        private int mEnd;
        private int mTop;

        public LineGaps(int start, int end, int top)
        {
            mStart = start;
            mEnd = end;
            mTop = top;
        }

        public int getStart()
        {
            return mStart;
        }

        void setStart(int start)
        {
            mStart = start;
        }

        public int getEnd()
        {
            return mEnd;
        }

        void setEnd(int end)
        {
            mEnd = end;
        }

        public int getTop()
        {
            return mTop;
        }

        void setTop(int top)
        {
            mTop = top;
        }

        public int getWidth()
        {
            return mEnd - mStart;
        }

        public void shift(int x, int y)
        {
            mStart += x;
            mEnd += x;
            mTop += y;
        }
    }

    public static class Hole
    {
        private WrapText mWrap;
        private int mStart;
        private int mTop;
        private int mEnd;
        private int mBottom;

        public Hole(WrapText wrap, int start, int top, int end, int bottom)
        {
            mWrap = wrap;
            mStart = start;
            mTop = top;
            mEnd = end;
            mBottom = bottom;
        }

        /**
         * Bounds are inclusive, so rectangles that only touch still intersect.
         */
        public boolean intersects(int start, int top, int end, int bottom)
        {
            if (mTop > bottom)
                return false;
            if (mBottom < top)
                return false;
            if (mStart > end)
                return false;
            if (mEnd < start)
                return false;
            return true;
        }

        public void cutLine(LineGaps gaps)
        {
            // START keeps text to the left of the hole and END keeps it to the right. For example,
            // gaps 0..500 and a START hole at 300 give 0..300. Other wrap values intersect without
            // narrowing.
            switch (mWrap)
            {
                case START:
                    gaps.setEnd(Math.min(gaps.getEnd(), mStart));
                    break;
                case END:
                    gaps.setStart(Math.max(gaps.getStart(), mEnd));
                    break;
                default:
                    break;
            }
        }

        @Override
        public String toString()
        {
            return "Hole("+mStart+","+mTop+","+mEnd+","+mBottom+")";
        }
    }
}
