/*
 * Holds a set of page numbers as a list of pieces, each a single page, a closed or open-ended
 * range, or every page, and parses and prints them in a comma-separated form such as "1,3-5,7-*".
 * Each piece answers membership and reports its bounds as a Point whose x is the first page and
 * whose y is the last, with Integer.MAX_VALUE standing for an open end. Each piece can also
 * subtract a page or another piece from itself. The add and remove operations never change the
 * receiver: they gather pieces into a new list, then compact sorts, clips and merges them into a
 * fresh PageRange. createRange turns bounds back into the smallest fitting piece type.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

public class PageRange implements IPropertyValue {
    /**
     * Marks an open bound in the text form: alone it means every page, and on either side of a
     * dash it means no lower or no upper limit.
     */
    public static String ALL_PAGES_CHAR = "*";

    /**
     * Pieces in the order they were parsed or left by compact; only compact sorts and merges them,
     * so a parsed list may overlap or be out of order.
     */
    private List<Page> mPageRanges;

    /**
     * One piece of a page set. Both remove methods return the leftover pieces, zero, one or two of
     * them, and leave the piece itself unchanged.
     */
    interface Page {
        boolean isValid(int pageNr);

        Page[] remove(int pageNr);

        Point getInterval();

        Page[] remove(Page pages);
    }

    /**
     * The piece written as "*"; its interval runs from 1 to Integer.MAX_VALUE.
     */
    private static class AllPages implements Page {
        public boolean isValid(int pageNr) {
            return true;
        }

        /**
         * Cutting page 1 leaves only the open tail; any other page p leaves 1..p-1 and p+1 onward,
         * e.g. removing 4 gives "1-3" and "5-*", and removing 2 gives the single page 1.
         */
        public Page[] remove(int pageNr) {
            if (pageNr == 1) {
                return new Page[] { PageRange.createRange(2, Integer.MAX_VALUE) };
            }

            return new Page[] { PageRange.createRange(1, pageNr - 1),
                    PageRange.createRange(pageNr + 1, Integer.MAX_VALUE) };
        }

        /**
         * Keeps what lies before and after the other piece's interval: removing 3-5 leaves "1-2"
         * and "6-*". No head is added when the interval starts at 1, because createRange(1, 0) is
         * null, and no tail when the interval is open-ended.
         */
        public Page[] remove(Page pages) {
            Point interval = pages.getInterval();

            ArrayList<Page> result = new ArrayList<Page>();
            Page p = PageRange.createRange(1, interval.getX() - 1);
            if (p != null) {
                result.add(PageRange.createRange(1, interval.getX() - 1));
            }

            if (interval.getY() < Integer.MAX_VALUE) {
                p = PageRange.createRange(interval.getY() + 1, Integer.MAX_VALUE);
                result.add(p);
            }
            return result.toArray(new Page[result.size()]);
        }

        @Override
        public String toString() {
            return PageRange.ALL_PAGES_CHAR;
        }

        public Point getInterval() {
            return new Point(1, Integer.MAX_VALUE);
        }
    }

    /**
     * A single page number; its interval has equal x and y.
     */
    private static class SimplePage implements Page {
        private final int mPage;

        SimplePage(int pageNr) {
            mPage = pageNr;
        }

        public boolean isValid(int pageNr) {
            if (mPage == pageNr) {
                return true;
            }

            return false;
        }

        public Page[] remove(int pageNr) {
            return isValid(pageNr) ? new Page[0] : new Page[] { this };
        }

        /**
         * Disappears completely when the other piece contains its page, otherwise stays as it is.
         */
        public Page[] remove(Page pages) {
            if (pages.isValid(mPage)) {
                return new Page[0];
            }
            return new Page[] { this };
        }

        @Override
        public String toString() {
            return String.valueOf(mPage);
        }

        public Point getInterval() {
            return new Point(mPage, mPage);
        }
    }

    /**
     * A range whose null bounds mean open ends: a null first page acts as 1 and a null last page
     * as Integer.MAX_VALUE.
     */
    private static class RangePage implements Page {
        private final Integer mFirstPageNr;
        private final Integer mLastPageNr;

        RangePage(Integer firstPageNr, Integer lastPageNr) {
            this.mFirstPageNr = firstPageNr;
            // A last page of Integer.MAX_VALUE is stored as null, so both ways of writing an open
            // end print as "*".
            this.mLastPageNr = ((lastPageNr != null) && (lastPageNr.intValue() != Integer.MAX_VALUE)) ? lastPageNr : null;
        }

        public boolean isValid(int pageNr) {
            if (((mFirstPageNr != null) && (mFirstPageNr.intValue() > pageNr))
                    || ((mLastPageNr != null) && (mLastPageNr.intValue() < pageNr))) {
                return false;
            }
            return true;
        }

        /**
         * Splits around the page and drops empty sides: removing 5 from 3-10 gives "3-4" and
         * "6-10", removing 3 gives only "4-10".
         */
        public Page[] remove(int pageNr) {
            if (!isValid(pageNr)) {
                return new Page[] { this };
            }

            int from = (mFirstPageNr == null) ? 1 : mFirstPageNr.intValue();
            int to = (mLastPageNr == null) ? Integer.MAX_VALUE : mLastPageNr.intValue();

            ArrayList<Page> result = new ArrayList<Page>();
            Page range = PageRange.createRange(from, pageNr - 1);
            if (range != null) {
                result.add(range);
            }

            range = PageRange.createRange(pageNr + 1, to);
            if (range != null) {
                result.add(range);
            }

            return result.toArray(new Page[result.size()]);
        }

        /**
         * Compares the two intervals in four cases: no overlap keeps this piece, full cover leaves
         * nothing, an overlap at one end keeps the other end, and a cut strictly inside leaves two
         * parts. E.g. 3-10 minus 5-6 is "3-4" and "7-10", and 3-10 minus 1-4 is "5-10".
         */
        public Page[] remove(Page remove) {
            Point removeInterval = remove.getInterval();
            Point interval = getInterval();
            if ((removeInterval.getX() > interval.getY()) || (removeInterval.getY() < interval.getX())) {
                return new Page[] { this };
            }
            if (removeInterval.getX() <= interval.getX()) {
                if (removeInterval.getY() >= interval.getY()) {
                    return new Page[0];
                }
                return new Page[] { PageRange.createRange(removeInterval.getY() + 1, interval.getY()) };
            }

            if (removeInterval.getY() >= interval.getY()) {
                return new Page[] { PageRange.createRange(interval.getX(), removeInterval.getX() - 1) };
            }

            ArrayList<Page> result = new ArrayList<Page>();
            Page p = PageRange.createRange(interval.getX(), removeInterval.getX() - 1);
            if (p != null) {
                result.add(p);
            }
            p = PageRange.createRange(removeInterval.getY() + 1, interval.getY());
            if (p != null) {
                result.add(p);
            }
            return result.toArray(new Page[result.size()]);
        }

        @Override
        public String toString() {
            // Prints open ends as "*", so a range from 5 with no last page reads "5-*".
            return ((mFirstPageNr == null) ? PageRange.ALL_PAGES_CHAR : mFirstPageNr.toString()) + "-"
                    + ((mLastPageNr == null) ? PageRange.ALL_PAGES_CHAR : mLastPageNr.toString());
        }

        public Point getInterval() {
            return new Point((mFirstPageNr == null) ? 1 : mFirstPageNr.intValue(),
                    (mLastPageNr == null) ? Integer.MAX_VALUE : mLastPageNr.intValue());
        }
    }

    /**
     * Builds the smallest piece for from..to: null when empty (from greater than to, or from equal
     * to Integer.MAX_VALUE, which marks an open end rather than a page), AllPages for 1 to
     * Integer.MAX_VALUE, SimplePage when both bounds match, RangePage otherwise. Callers must skip
     * null results.
     */
    private static Page createRange(int from, int to) {
        if ((from == Integer.MAX_VALUE) || (from > to)) {
            return null;
        }
        if ((from == 1) && (to == Integer.MAX_VALUE)) {
            return new AllPages();
        }
        if (from == to) {
            return new SimplePage(from);
        }
        return new RangePage(Integer.valueOf(from), Integer.valueOf(to));
    }

    public PageRange(String rule) throws IllegalArgumentException {
        parse(rule);
    }

    /**
     * A from greater than to gives an empty PageRange.
     */
    public PageRange(int from, int to) {
        this.mPageRanges = new ArrayList<Page>();
        Page range = createRange(from, to);
        if (range != null) {
            this.mPageRanges.add(range);
        }
    }

    /**
     * Takes the list as its own without copying; compact builds that list for the new object.
     */
    private PageRange(ArrayList<Page> ranges) {
        this.mPageRanges = ranges;
    }

    /**
     * StringTokenizer skips empty tokens, so "1,,3" yields two entries and an empty rule an empty
     * set. A token with a dash is split at its first dash, so "-3" fails because the empty text
     * before it is not a number. Pieces are kept as written, neither sorted, merged nor reduced by
     * createRange, so "1-*" stays a RangePage. Any number that fails to parse becomes an
     * IllegalArgumentException carrying the whole rule.
     */
    private void parse(String rule) throws IllegalArgumentException {
        this.mPageRanges = new ArrayList<Page>();

        try {
            StringTokenizer st = new StringTokenizer(rule, ",");
            while (st.hasMoreTokens()) {
                String next = st.nextToken();
                if (next.contains("-")) {
                    String firstPageString = next.substring(0, next.indexOf("-"));
                    String lastPageString = next.substring(next.indexOf("-") + 1);

                    Integer firstPage = null;
                    if (!firstPageString.equals(ALL_PAGES_CHAR)) {
                        firstPage = Integer.valueOf(Integer.parseInt(firstPageString));
                    }

                    Integer lastPage = null;
                    if (!lastPageString.equals(ALL_PAGES_CHAR)) {
                        lastPage = Integer.valueOf(Integer.parseInt(lastPageString));
                    }

                    this.mPageRanges.add(new RangePage(firstPage, lastPage));
                } else if (ALL_PAGES_CHAR.equals(next)) {
                    this.mPageRanges.add(new AllPages());
                } else {
                    this.mPageRanges.add(new SimplePage(Integer.parseInt(next)));
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(rule);
        }
    }

    /**
     * True when any piece contains the page.
     */
    public boolean isValid(int pageNr) {
        for (Page page : this.mPageRanges) {
            if (page.isValid(pageNr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits every piece around the page, then compacts the leftovers against lastPage.
     */
    public PageRange remove(int pageNr, int lastPage) {
        ArrayList<Page> ranges = new ArrayList<Page>();

        for (Page page : this.mPageRanges) {
            Page[] pages = page.remove(pageNr);
            for (Page p : pages) {
                ranges.add(p);
            }

        }

        return compact(ranges, lastPage);
    }

    /**
     * Subtracts each piece of the other range from all current pieces in turn, replacing the
     * working list after every step, so later pieces act on what earlier ones left.
     */
    public PageRange remove(PageRange range, int lastPage) {
        List<Page> ranges = range.mPageRanges;

        ArrayList<Page> result = new ArrayList<Page>();
        result.addAll(this.mPageRanges);

        for (Page remove : ranges) {
            ArrayList<Page> tmp = new ArrayList<Page>();

            for (Page page : result) {
                Page[] pages = page.remove(remove);
                for (Page p : pages) {
                    tmp.add(p);
                }
            }
            result = tmp;
        }
        return compact(result, lastPage);
    }

    /**
     * Appends the page as its own piece and lets compact merge it with neighbours; adding 4 to
     * "1-3" yields "1-4".
     */
    public PageRange add(int pageNr, int lastPage) {
        ArrayList<Page> ranges = new ArrayList<Page>();
        ranges.addAll(this.mPageRanges);
        ranges.add(new SimplePage(pageNr));
        return compact(ranges, lastPage);
    }

    public PageRange add(PageRange range, int lastPage) {
        ArrayList<Page> ranges = new ArrayList<Page>();
        ranges.addAll(this.mPageRanges);
        ranges.addAll(range.mPageRanges);
        return compact(ranges, lastPage);
    }

    /**
     * Sorts, clips and merges the list in place and wraps that same list in the new PageRange, so
     * callers pass a list they do not keep.
     */
    private PageRange compact(ArrayList<Page> ranges, int lastPage) {
        // Orders pieces by first page only; Collections.sort is stable, so pieces with the same
        // start keep their list order and are merged below.
        Collections.sort(ranges, new Comparator() {
            public int compare(Object o1, Object o2) {
                Page p1 = (Page) o1;
                Page p2 = (Page) o2;
                int i1 = p1.getInterval().getX();
                int i2 = p2.getInterval().getX();
                return i1 - i2;
            }
        });

        // Integer.MAX_VALUE as lastPage means no upper limit and skips clipping.
        if (lastPage != Integer.MAX_VALUE) {
            int i = 0;
            while (i < ranges.size()) {
                Point first = ((Page) ranges.get(i)).getInterval();
                // Pieces starting past the last page are dropped; the index stays put because the
                // next piece has moved into this slot.
                if (first.getX() > lastPage) {
                    ranges.remove(i);
                } else {
                    // Only closed pieces are cut down to lastPage; an open-ended piece keeps its
                    // open end. With lastPage 8, "5-12" becomes "5-8" and "10-11" is dropped.
                    if ((first.getY() > lastPage) && (first.getY() != Integer.MAX_VALUE)) {
                        ranges.set(i, createRange(first.getX(), lastPage));
                    }

                    i++;
                }
            }
        }

        int i = 0;
        while (i < ranges.size() - 1) {
            Point first = ((Page) ranges.get(i)).getInterval();
            Point second = ((Page) ranges.get(i + 1)).getInterval();

            // Merges a piece with its successor when it is open-ended or when they overlap or
            // touch: "1-3" and "4-6" become "1-6", while "1-6" and "9" stay apart since 7 < 9. The
            // open-end test comes first so MAX_VALUE + 1 is never computed. The merged piece goes
            // back at the same index without advancing, so it can absorb further neighbours, and
            // createRange turns 1 to Integer.MAX_VALUE into "*".
            if ((first.getY() == Integer.MAX_VALUE) || (first.getY() + 1 >= second.getX())) {
                ranges.remove(i);
                ranges.remove(i);
                ranges.add(i, createRange(first.getX(), Math.max(first.getY(), second.getY())));
            } else {
                i++;
            }
        }

        return new PageRange(ranges);
    }

    /**
     * Wraps the comma list in parentheses, e.g. "(1-3,5)".
     */
    public String toMTextString() {
        return "(" + toString() + ")";
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (Page page : this.mPageRanges) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(page.toString());
        }

        return sb.toString();
    }

    public String getAsString() {
        return toString();
    }

    public String[] getRangeStrings() {
        ArrayList<String> result = new ArrayList<String>();
        for (Page page : this.mPageRanges) {
            result.add(page.toString());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Open ends appear as Integer.MAX_VALUE in y, and an open start as 1 in x.
     */
    public Point[] getRangeIntervals() {
        ArrayList<Point> result = new ArrayList<Point>();
        for (Page page : this.mPageRanges) {
            result.add(page.getInterval());
        }

        return result.toArray(new Point[result.size()]);
    }

    public boolean isEmpty() {
        if (this.mPageRanges.size() == 0) {
            return true;
        }
        return false;
    }
}
