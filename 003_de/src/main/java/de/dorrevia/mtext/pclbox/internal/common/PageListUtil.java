package de.dorrevia.mtext.pclbox.internal.common;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressFBWarnings("SECRD")
public class PageListUtil {

    /**
     * The whole expression is optional, so "" matches. Numbers start with 1-9, which rejects 0 and
     * leading zeros. Spaces are allowed around '-' and ','.
     */
    private static final Pattern PATTERN_PAGES = Pattern.compile("([1-9][0-9]*(\\s*-\\s*[1-9][0-9]*)?(\\s*,\\s*[1-9][0-9]*(\\s*-\\s*[1-9][0-9]*)?)*)?"); // NOSONAR

    /**
     * Converts a given page list to a page range string.
     * 
     * @param pages
     *            input page list.
     * @return page range string like "1-7,9". Empty string for empty page list.
     * @throws IllegalArgumentException
     *             for invalid page number.
     */
    public static String toString(List<Integer> pages) {
        final StringBuilder stringBuilder = new StringBuilder();
        int firstPage = 0;
        // -1 means no range is open yet. That value is unambiguous because every page is checked
        // to be positive first.
        int lastPage = -1;
        // Only runs ascending by exactly one are merged; order is kept. [1,2,3,5] gives "1-3,5",
        // [3,2] gives "3,2" and [2,2] gives "2,2".
        for (final int page : pages) {
            if (page <= 0) {
                throw new IllegalArgumentException(String.format("Illegal page number: %s", page));
            }
            if (lastPage == -1) {
                // Start page list:
                firstPage = lastPage = page;
            } else if (lastPage + 1 == page) {
                // Group of consecutive pages:
                lastPage = page;
            } else {
                // Write finished page range and separator:
                appendRange(stringBuilder, firstPage, lastPage);
                stringBuilder.append(',');
                firstPage = lastPage = page;
            }
        }
        if (lastPage != -1) { 
            // Write last page range group
            appendRange(stringBuilder, firstPage, lastPage);            
        }
        final String result = stringBuilder.toString();
        return result;
    }

    private static void appendRange(StringBuilder stringBuilder, int firstPage, int lastPage) {
        stringBuilder.append(firstPage);
        if (firstPage != lastPage) {
            stringBuilder.append('-');
            stringBuilder.append(lastPage);
        }
    }

    /**
     * Converts a page range string into a list of page numbers.
     * 
     * @param pagesRaw
     *            input page range string.
     * @return page number list. May be empty if the input string contains no page numbers.
     * @throws IllegalArgumentException
     *             if the input string violates the page range pattern, a page group is descending or
     *             a page number cannot be parsed.
     */
    public static List<Integer> fromString(String pagesRaw) {
        try {
            if (!PATTERN_PAGES.matcher(pagesRaw).matches()) {
                throw new IllegalArgumentException(String.format("Invalid attribute 'pages': %s", pagesRaw));
            }
            List<Integer> result = new ArrayList<>();
            for (final String group : pagesRaw.split("\\s*,\\s*")) {
                // Splitting "" yields one empty group, which is skipped, so "" returns an empty
                // list.
                if (!group.isEmpty()) {
                    final String[] pages = group.split("\\s*-\\s*");
                    final int firstPage = Integer.parseInt(pages[0], 10);
                    // The pattern allows at most one '-', so a single page gives firstPage ==
                    // lastPage.
                    final int lastPage = Integer.parseInt(pages[pages.length - 1], 10);
                    if (lastPage < firstPage) {
                        throw new IllegalArgumentException(String.format("Invalid page group: %s", group));
                    } else {
                        // "1-3, 5" gives [1,2,3,5]. Overlapping groups produce duplicates.
                        for (int page = firstPage; page <= lastPage; page++) {
                            result.add(page);
                        }
                    }
                }
            }
            return result;
        } catch (NumberFormatException e) {
            // The pattern admits only digits here, so this is reached only for a number above
            // Integer.MAX_VALUE.
            throw new IllegalArgumentException(String.format("Invalid attribute 'pages': %s", pagesRaw), e);
        }
    }
}
