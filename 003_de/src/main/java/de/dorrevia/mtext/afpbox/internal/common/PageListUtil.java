/*
 * Converts between lists of positive page numbers and compact strings such as "1-3,5". toString
 * collapses each run of numbers that rise by exactly one into a range, and it keeps other entries
 * separate, so [3,3] becomes "3,3". fromString checks the whole string against a pattern and then
 * expands each range back into single numbers.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressFBWarnings({ "SECRD" })
public class PageListUtil {
    private static final Pattern PATTERN_PAGES = Pattern
            .compile("([1-9][0-9]*(\\s*-\\s*[1-9][0-9]*)?(\\s*,\\s*[1-9][0-9]*(\\s*-\\s*[1-9][0-9]*)?)*)?");

    public static String toString(List<Integer> pages) {
        StringBuilder stringBuilder = new StringBuilder();

        int firstPage = 0;
        int lastPage = -1; // (-1 = no page seen yet) 
        for (Integer page: pages) {
            if (page <= 0)
                throw new IllegalArgumentException(String.format("Illegal page number: %s", page));
            if (lastPage == -1) {
                firstPage = page;
                lastPage = page; 
            } else if (lastPage+1 == page) {
                lastPage = page; 
            } else {
                // A gap ends the current run, so that run is written before a new one starts.
                appendRange(stringBuilder, firstPage, lastPage);
                stringBuilder.append(',');
                firstPage = page;
                lastPage = page; 
            }
        }
        // An empty list leaves the builder empty and returns "".
        if (lastPage != -1) {
            appendRange(stringBuilder, firstPage, lastPage);
        }
        String result = stringBuilder.toString();
        return result;
    }

    private static void appendRange(StringBuilder stringBuilder, int firstPage, int lastPage) {
        stringBuilder.append(firstPage);
        if (firstPage != lastPage) {
            stringBuilder.append('-');
            stringBuilder.append(lastPage);
        }
    }

    public static List<Integer> fromString(String pagesRaw) {
        try {
            // The whole pattern is optional, so an empty string matches and yields an empty list;
            // spaces around '-' and ',' are allowed.
            if (!PATTERN_PAGES.matcher(pagesRaw).matches())
                throw new IllegalArgumentException(String.format("Invalid attribute 'pages': %s", pagesRaw));

            List<Integer> result = new ArrayList<>();
            for (String group: pagesRaw.split("\\s*,\\s*")) {
                // An empty group can only come from empty input, because "".split returns one
                // empty element.
                if (!group.isEmpty()) {
                    String[] pages = group.split("\\s*-\\s*");
                    int firstPage = Integer.parseInt(pages[0], 10);
                    // A single number splits into one element, so its first and last page are the
                    // same.
                    int lastPage = Integer.parseInt(pages[pages.length-1], 10);
                    // A range such as "5-3" matches the pattern but is rejected here.
                    if (lastPage < firstPage)
                        throw new IllegalArgumentException(String.format("Invalid page group: %s", group));

                    for (int page = firstPage; page <= lastPage; page++) {
                        result.add(page);
                    }
                }
            }
            return result;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("Invalid attribute 'pages': %s", pagesRaw), e);
        }
    }
}
