/*
 * Holds a set of page numbers as a list of parts, each covering every page, a single page or an
 * inclusive range, parsed from or written as a comma-separated rule such as "1-3,5,7-*". The parts
 * answer membership and can cut pages out of themselves, returning the leftover pieces;
 * createRange picks the smallest part type for a span and returns null when the span is empty. The
 * public add and remove operations leave the receiver unchanged: they build a new list, and
 * compact sorts it by first page, clips it to the document's last page and merges touching or
 * overlapping parts into a new PageRange.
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
     * One part of a range; Integer.MAX_VALUE in an interval stands for an open end, and both
     * remove methods return the pieces left over, at most two.
     */
    interface Page {

        boolean isValid(int page);

        Page[] remove(int pageNumber);

        Page[] remove(Page pageRange);

        /**
         * Inclusive bounds as x (first page) and y (last page); an open start reads as 1 and an
         * open end as Integer.MAX_VALUE.
         */
        Point getInterval();

    }

    /**
     * Matches every page; its interval is 1 to Integer.MAX_VALUE and it prints as ALL_PAGES_CHAR.
     */
    private static class AllPages implements Page {

        @Override
        public boolean isValid(int page) {
            return true;
        }

        @Override
        public Page[] remove(int page) {
            // Removing page 1 leaves the open range from 2; removing e.g. 4 leaves 1-3 and 5-*,
            // since createRange turns an end of Integer.MAX_VALUE into an open end.
            if (page == 1) {
                return new Page[]{ createRange(2, Integer.MAX_VALUE) };
            } else {
                return new Page[]{ createRange(1, page - 1), createRange(page + 1, Integer.MAX_VALUE) };
            }
        }

        @Override
        public Page[] remove(Page pageRange) {
            // Keeps the pages before and after the removed interval, and nothing after it if that
            // interval is open-ended; removing 3-6 leaves 1-2 and 7-*, and a removal starting at 1
            // gets null from createRange for the front piece, which is skipped.
            Point interval = pageRange.getInterval();
            ArrayList<Page> result = new ArrayList<Page>();
            Page p = createRange(1, interval.getX() - 1);
            if (p != null) {
                result.add(createRange(1, interval.getX() - 1));
            }
            if (interval.getY() < Integer.MAX_VALUE) {
                p = createRange(interval.getY() + 1, Integer.MAX_VALUE);
                result.add(p);
            }
            return result.toArray(new Page[result.size()]);
        }

        @Override
        public String toString() {
            return ALL_PAGES_CHAR;
        }

        @Override
        public Point getInterval() {
            return new Point(1, Integer.MAX_VALUE);
        }

    }

    /**
     * Exactly one page, printed as its number.
     */
    private static class SimplePage implements Page {

        private final int mPage;

        SimplePage(int page) {
            mPage = page;
        }

        @Override
        public boolean isValid(int page) {
            return mPage == page;
        }

        @Override
        public Page[] remove(int page) {
            return isValid(page) ? new Page[0] : new Page[] { this };
        }

        @Override
        public Page[] remove(Page pageRange) {
            // Asks the other part for membership, so any part type that contains this page removes
            // it.
            if (pageRange.isValid(mPage)) {
                return new Page[0];
            } else {
                return new Page[]{this};
            }
        }

        @Override
        public String toString() {
            return String.valueOf(mPage);
        }

        @Override
        public Point getInterval() {
            return new Point(mPage, mPage);
        }

    }

    /**
     * Inclusive range where a null bound is open, read as 1 at the start and Integer.MAX_VALUE at
     * the end.
     */
    private static class RangePage implements Page {

        private final Integer mFirstPageNr;
        private final Integer mLastPageNr;

        RangePage(Integer firstPageNr, Integer lastPageNr) {
            mFirstPageNr = firstPageNr;
            // An end of Integer.MAX_VALUE is stored as null, so ranges that createRange builds up
            // to the open end print as e.g. 5-*.
            mLastPageNr = lastPageNr == null || lastPageNr == Integer.MAX_VALUE ? null : lastPageNr;
        }

        @Override
        public boolean isValid(int page) {
            return (mFirstPageNr == null || mFirstPageNr <= page) &&
                    (mLastPageNr == null || mLastPageNr >= page);
        }

        @Override
        public Page[] remove(int page) {
            // A page outside the range leaves it unchanged; otherwise the range is split around
            // the page and createRange drops an empty side, so removing 3 from 3-7 leaves only 4-7
            // while removing 5 leaves 3-4 and 6-7.
            if (!isValid(page)) {
                return new Page[]{this};
            } else {
                int from = mFirstPageNr == null ? 1 : mFirstPageNr;
                int to = mLastPageNr == null ? Integer.MAX_VALUE : mLastPageNr;
                ArrayList<Page> result = new ArrayList<Page>();
                Page range = createRange(from, page - 1);
                if (range != null) {
                    result.add(range);
                }
                range = createRange(page + 1, to);
                if (range != null) {
                    result.add(range);
                }
                return result.toArray(new Page[result.size()]);
            }
        }

        @Override
        public Page[] remove(Page pageRange) {
            // Compares bounds only, so the removed part is treated as one contiguous interval.
            // With this range at 3-10: removing 12-15 keeps it, 1-12 removes all, 1-4 leaves 5-10,
            // 8-12 leaves 3-7 and 5-6 leaves 3-4 and 7-10.
            Point remove = pageRange.getInterval();
            Point interval = getInterval();
            if (remove.getX() > interval.getY() || remove.getY() < interval.getX()) {
                // no changes, not removed
                return new Page[] {this};
            } else if (remove.getX() <= interval.getX()) {
                if (remove.getY() >= interval.getY()) {
                    // all pages removed
                    return new Page[0];
                } else {
                    // only first pages removed
                    return new Page[] { createRange(remove.getY() + 1, interval.getY()) };
                }
            } else {
                // remove.x > interval.x:
                if (remove.getY() >= interval.getY()) {
                    // only last pages removed
                    return new Page[] { createRange(interval.getX(), remove.getX() - 1) };
                } else {
                    ArrayList<Page> result = new ArrayList<Page>();
                    Page p = createRange(interval.getX(), remove.getX() - 1);
                    if (p != null) {
                        result.add(p);
                    }
                    p = createRange(remove.getY() + 1, interval.getY());
                    if (p != null) {
                        result.add(p);
                    }
                    return result.toArray(new Page[result.size()]);
                }
            }
        }

        @Override
        public String toString() {
            // Open bounds print as ALL_PAGES_CHAR, so a range parsed from "*-4" prints back the
            // same way.
            return (mFirstPageNr == null ? ALL_PAGES_CHAR : mFirstPageNr.toString()) +
                    "-" +
                    (mLastPageNr == null ? ALL_PAGES_CHAR : mLastPageNr.toString());
        }

        @Override
        public Point getInterval() {
            return new Point(mFirstPageNr == null ? 1 : mFirstPageNr, mLastPageNr == null ?
                    Integer.MAX_VALUE : mLastPageNr);
        }

    }

    /**
     * Marks an open bound both when parsing and when printing; a token made of it alone means
     * every page.
     */
    public static String ALL_PAGES_CHAR = "*";

    /**
     * Parts in the order they were parsed or, for a result of add or remove, sorted by first page
     * and merged.
     */
    private List<Page> mPageRanges;

    /**
     * Builds the smallest part type for the inclusive span firstPage..lastPage, or null when it
     * holds no page; a lastPage of Integer.MAX_VALUE means open-ended. Examples: (4,4) gives page
     * 4, (1,MAX) gives all pages, (2,MAX) gives 2-*, (5,3) gives null.
     */
    private static Page createRange(int firstPage, int lastPage) {
        if (firstPage == Integer.MAX_VALUE || firstPage > lastPage) {
            return null;
        } else if (firstPage == 1 && lastPage == Integer.MAX_VALUE) {
            return new AllPages();
        } else if (firstPage == lastPage) {
            return new SimplePage(firstPage);
        } else {
            return new RangePage(firstPage, lastPage);
        }
    }

    public PageRange(String rule) throws IllegalArgumentException {
        parse(rule);
    }

    /**
     * An empty span, e.g. 5 to 3, yields an empty PageRange rather than an error.
     */
    public PageRange(int fromIndex, int toIndex) {
        mPageRanges = new ArrayList<Page>();
        Page range = createRange(fromIndex, toIndex);
        if (range != null) {
            mPageRanges.add(range);
        }
    }

    /**
     * Takes the list built by compact as its own, without copying it.
     */
    private PageRange(ArrayList<Page> ranges) {
        mPageRanges = ranges;
    }

    /**
     * Splits the rule on commas. A token with a dash is a range whose sides are numbers or
     * ALL_PAGES_CHAR, a lone ALL_PAGES_CHAR is every page, and anything else must be a single
     * number. Parts are kept as given, not sorted, merged or checked for order. Any
     * NumberFormatException, including from spaces or an empty side as in "-5", becomes an
     * IllegalArgumentException carrying the rule; an empty rule gives no parts.
     */
    private void parse(String rule) throws IllegalArgumentException {
        mPageRanges = new ArrayList<Page>();
        try {
            StringTokenizer st = new StringTokenizer(rule, ",");
            while (st.hasMoreTokens()) {
                String next = st.nextToken();
                if (next.contains("-")) {
                    // Only the first dash splits the token, so "1-2-3" fails on its last side
                    // "2-3".
                    String firstPageString = next.substring(0, next.indexOf("-"));
                    String lastPageString = next.substring(next.indexOf("-") + 1);
                    Integer firstPage = null;
                    if (!firstPageString.equals(ALL_PAGES_CHAR)) {
                        firstPage = Integer.parseInt(firstPageString);
                    }
                    Integer lastPage = null;
                    if (!lastPageString.equals(ALL_PAGES_CHAR)) {
                        lastPage = Integer.parseInt(lastPageString);
                    }
                    mPageRanges.add(new RangePage(firstPage, lastPage));
                } else if (ALL_PAGES_CHAR.equals(next)) {
                    mPageRanges.add(new AllPages());
                } else {
                    mPageRanges.add(new SimplePage(Integer.parseInt(next)));
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(rule);
        }
    }

    /**
     * True when any part contains the page; an empty range contains none.
     */
    public boolean isValid(int page) {
        for (Page p : mPageRanges) {
            if (p.isValid(page)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param pageIndex the page
     * @param lastPage   the last page of the document
     */
    public PageRange remove(int pageIndex, int lastPage) {
        // Every part drops the page, possibly splitting in two, and compact tidies the pieces;
        // 1-10 minus 5 with lastPage 8 gives 1-4,6-8.
        ArrayList<Page> ranges = new ArrayList<Page>();
        for (Page page : mPageRanges) {
            Page[] split = page.remove(pageIndex);
            for (Page p : split) {
                ranges.add(p);
            }
        }
        return compact(ranges, lastPage);
    }

    /**
     * @param removeRange the page range to remove
     * @param lastPage the last page of the document
     */
    public PageRange remove(PageRange removeRange, int lastPage) {

        // Subtracts each part of removeRange in turn from every piece left so far, so {1-10} minus
        // {3,5-6} goes to 1-2,4-10 and then to 1-2,4,7-10.
        List<Page> ranges = removeRange.mPageRanges;
        ArrayList<Page> result = new ArrayList<Page>();
        // Copies the parts first, so the receiver's list stays untouched.
        result.addAll(mPageRanges);
        for (Page remove : ranges) {
            ArrayList<Page> tmp = new ArrayList<Page>();
            for (Page page : result) {
                Page[] split = page.remove(remove);
                for (Page p : split) {
                    tmp.add(p);
                }
            }
            result = tmp;
        }
        return compact(result, lastPage);
    }

    /**
     * @param lastPage  the last page of the document
     */
    public PageRange add(int pageIndex, int lastPage) {
        ArrayList<Page> ranges = new ArrayList<Page>();
        ranges.addAll(mPageRanges);
        // The page goes in unchecked as its own part and compact merges it, so {1-3} plus 4
        // becomes 1-4 while plus 6 becomes 1-3,6.
        ranges.add(new SimplePage(pageIndex));
        return compact(ranges, lastPage);
    }

    /**
     * @param lastPage  the last page of the document
     */
    public PageRange add(PageRange addRange, int lastPage) {
        // Concatenates both part lists; compact resolves any overlap.
        ArrayList<Page> ranges = new ArrayList<Page>();
        ranges.addAll(mPageRanges);
        ranges.addAll(addRange.mPageRanges);
        return compact(ranges, lastPage);
    }

    /**
     * @param lastPage the last page of the document
     */
    private PageRange compact(ArrayList<Page> ranges, int lastPage) {
        // sort by first page
        Collections.sort(ranges, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Page p1 = (Page) o1;
                Page p2 = (Page) o2;
                int i1 = p1.getInterval().getX();
                int i2 = p2.getInterval().getX();
                return i1 - i2;
            }
        });
        // Integer.MAX_VALUE means no known last page, so nothing is clipped. Otherwise parts
        // starting after lastPage are dropped and closed parts ending after it are cut to it,
        // while open-ended parts stay; with lastPage 10, 12-15 goes, 8-15 becomes 8-10 and 8-*
        // stays.
        if (lastPage != Integer.MAX_VALUE) {
            // remove pages larger than last page
            int i = 0;
            while (i < ranges.size()) {
                Page range = ranges.get(i);
                Point interval = range.getInterval();
                if (interval.getX() > lastPage) {
                    ranges.remove(i);
                    // The removal shifts the next part into index i, so i must not advance.
                    continue;
                }
                if (interval.getY() > lastPage && interval.getY() != Integer.MAX_VALUE) {
                    ranges.set(i, createRange(interval.getX(), lastPage));
                }
                i++;
            }
        }
        // join adjacent/overlapping pages
        int i = 0;
        // Because the list is sorted by first page, each part only needs comparing with its
        // successor; a merged part stays at index i and is checked again against its new
        // successor.
        while (i < ranges.size() - 1) {
            Page r1 = ranges.get(i);
            Page r2 = ranges.get(i + 1);
            Point p1 = r1.getInterval();
            Point p2 = r2.getInterval();
            // Parts merge when they touch or overlap, so 1-3 and 4-6 give 1-6 while 1-3 and 5 stay
            // apart; an open-ended first part absorbs everything after it, and the MAX_VALUE check
            // keeps the +1 from overflowing.
            if (p1.getY() != Integer.MAX_VALUE && p1.getY() + 1 < p2.getX()) {
                // ranges not adjacent; no change
                i++;
                continue;
            }
            ranges.remove(i);
            ranges.remove(i);
            // The merged part keeps the earlier start, which sorting makes the smaller, and the
            // larger of the two ends.
            ranges.add(i, createRange(p1.getX(), Math.max(p1.getY(), p2.getY())));
        }
        return new PageRange(ranges);
    }

    /**
     * Wraps the comma form in parentheses, e.g. (1-3,5,7-*).
     */
    public String toMTextString() {
        return "(" + toString() + ")";
    }

    /**
     * Joins the parts with commas in list order; an empty range gives an empty string.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Page p : mPageRanges) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(p.toString());
        }
        return sb.toString();
    }

    public String getAsString() {
        return toString();
    }

    public String[] getRangeStrings() {
        ArrayList<String> result = new ArrayList<String>();
        for (Page p : mPageRanges) {
            result.add(p.toString());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Inclusive bounds per part, with open ends given as 1 and Integer.MAX_VALUE.
     */
    public Point[] getRangeIntervals() {
        ArrayList<Point> result = new ArrayList<Point>();
        for (Page p : mPageRanges) {
            result.add(p.getInterval());
        }
        return result.toArray(new Point[result.size()]);
    }

    public boolean isEmpty() {
        return mPageRanges.size() == 0;
    }


}
