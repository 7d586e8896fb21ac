/*
 * Converts between a list of positive page numbers and a short text form such as "1-3,5". toString
 * merges runs of consecutive pages into ranges. fromString checks the text against a pattern and
 * then expands each range back into single pages.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@SuppressFBWarnings("SECRD")
public class PageListUtil {
	
	/**
	 * Matches the empty string or comma-separated numbers and ranges, with optional whitespace
	 * around "," and "-"; numbers have no leading zeros and are never 0.
	 */
	private static final Pattern PATTERN_PAGES = Pattern.compile("([1-9][0-9]*(\\s*-\\s*[1-9][0-9]*)?(\\s*,\\s*[1-9][0-9]*(\\s*-\\s*[1-9][0-9]*)?)*)?");

	public static String toString(List<Integer> pages) {
		StringBuilder stringBuilder = new StringBuilder();
		int firstPage = 0;
		// -1 means no range is open yet; a real page can never have this value, since pages must
		// be positive.
		int lastPage = -1;

		for (Integer page : pages) {
			if (page <= 0) {
				throw new IllegalArgumentException(String.format("Illegal page number: %s", page));
			}
			if (lastPage == -1) {
				firstPage = page;
				lastPage = page;
			}
			else if (lastPage + 1 == page) {
				lastPage = page;
			}
			else {
				appendRange(stringBuilder, firstPage, lastPage);
				stringBuilder.append(',');
				firstPage = page;
				lastPage = page;
			}
		}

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
			if (!PATTERN_PAGES.matcher(pagesRaw).matches()) {
				throw new IllegalArgumentException(String.format("Invalid attribute 'pages': %s", pagesRaw));
			}
			
			List<Integer> result = new ArrayList<>();
			// Empty input splits into one empty group, which the check below skips, so "" gives an
			// empty list.
			String[] groups = pagesRaw.split("\\s*,\\s*");
			for (String group : groups) {
				if (!group.isEmpty()) {
					String [] pages = group.split("\\s*-\\s*");
					int firstPage = Integer.parseInt(pages[0], 10);
					// For a single number the first and last parts are the same, so "7" gives [7],
					// while "3-5" gives [3, 4, 5].
					int lastPage = Integer.parseInt(pages[pages.length - 1], 10);
					// A descending range such as "5-3" is rejected rather than read as empty.
					if (lastPage < firstPage) {
						throw new IllegalArgumentException(String.format("Invalid page group: %s", group));
					}
					for (int page=firstPage; page<=lastPage; ++page) {
						result.add(page);
					}
				}
			}
			
			return result;
		} catch (NumberFormatException e) {
			// A number beyond the int range passes the pattern but fails parsing.
			throw new IllegalArgumentException(String.format("Invalid attribute 'pages': %s", pagesRaw), e);
		}
		
	}

}
