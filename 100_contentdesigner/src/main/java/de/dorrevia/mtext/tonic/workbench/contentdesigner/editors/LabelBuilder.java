package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.graphics.GC;

/**
 * Shortens a backslash-separated path so that its pixel width, measured with the given GC, fits a
 * column.
 */
public class LabelBuilder {

	private static final String EMPTY = "";
	private static final String REG_EX_BACKSLASH = "\\\\";
	private static final String SEPARATOR = "\\";
	private static final String SUBSTITUTE = "\\...\\";
	private static final String START_SUBSTITUTE = "...\\";
	private GC mGc;

	/**
	 * @param gc
	 *            The graphics context where the string should have been drawn.
	 */
	public LabelBuilder(GC gc) {
		mGc = gc;
	}

	/**
	 * Computes the text according to the columnWidth
	 * 
	 * @param object
	 *            The text to process
	 * @param columnWidth
	 *            The column width where to limit the output
	 * @return The output
	 */
	public String build(String object, int columnWidth) {
		int objectLength = getTextExtent(object);
		// The comparison is strict, so a text exactly as wide as the column is still truncated.
		if (columnWidth > objectLength) {
			return object;
		}
		return truncate(object, columnWidth);
	}

	/*
	 * Truncates the path which is separated with backslash characters.
	 * 
	 * - At the end of the output there should be at least the resource name
	 * 
	 * - Between the beginning part and the resource name substitution symbols
	 * are inserted as long as the column width is not exceeded.
	 * 
	 * Examples of result:
	 * 
	 * LongProjectName\Launch\...\ProjectExplorerView.java, where "Launch" is
	 * the first packet name.
	 * 
	 * or
	 * 
	 * ...\ProjectExplorerView.java, if there is no place for the packages
	 * 
	 * or ProjectExplorerView.java when nothing fits
	 */
	private String truncate(String in, int columnWidth) {

		String lineStart = getLineStart(in);

		// split takes a regular expression, so the backslash is escaped twice. Empty and
		// whitespace-only segments, such as those from leading or doubled backslashes, are dropped
		// next.
		String[] array = in.split(REG_EX_BACKSLASH);
		List<String> filtered = removeEmptyStringArrays(new ArrayList<String>(
				Arrays.asList(array)));

		String projectName = EMPTY;
		String resourceName = EMPTY;

		if (filtered.size() == 1) {
			projectName = EMPTY;
			resourceName = filtered.get(0);
			filtered.remove(0);
		} else {
			projectName = filtered.get(0);
			resourceName = filtered.get(filtered.size() - 1);
			filtered.remove(0);
			filtered.remove(filtered.size() - 1);
		}

		if (filtered.size() == 0) {
			// Only project and resource name without subdirectories
			if (getTextExtent(resourceName) > columnWidth
					|| getTextExtent(concat(lineStart, projectName, SEPARATOR, resourceName)) > columnWidth) {
				if (filtered.size() == 0 && isEmpty(projectName)) {
					return resourceName;
				} else {
					return concat(START_SUBSTITUTE, resourceName);
				}
			}
		}

		String middlePart = EMPTY;
		String path = initializePath(lineStart, projectName, resourceName,
				columnWidth);

		for (int index = 0; index < filtered.size(); index++) {

			String folder = filtered.get(index);
			boolean isLast = index == filtered.size() - 1;

			String testPath = concat(lineStart, projectName, SEPARATOR,
					middlePart.length() == 0 ? EMPTY : concat(middlePart,
							SEPARATOR), folder, isLast ? SEPARATOR : SUBSTITUTE,
					resourceName);

			// Folders are added from left to right. Every candidate except the last puts "\...\"
			// before the resource name. For project P, folders a and b, and resource R, the
			// candidates are "P\a\...\R" and then "P\a\b\R". A candidate that exactly fills the
			// column is rejected, and the last candidate that fit is returned.
			if (getTextExtent(testPath) >= columnWidth) {
				return path;
			} else {
				middlePart = middlePart.length() == 0 ? folder : concat(middlePart, SEPARATOR, folder);
				path = testPath;
			}
		}
		return path;
	}

	/** Including TabTrees painted at the line start */
	private String getLineStart(String in) {
		// Collects the characters before the first letter or digit, such as tree indentation, so
		// that the project form keeps that prefix. If the text has no letter or digit, the whole
		// text is returned.
		StringBuilder result = new StringBuilder();
		for(int index = 0; index < in.length(); index++) {
			char charAt = in.charAt(index);
			boolean toBreak = Character.isAlphabetic(charAt) || Character.isDigit(charAt);
			if (toBreak) {
				break;
			} else {
				result.append(in.charAt(index));
			}
		}
		return result.toString();
	}
	
	private String initializePath(String lineStart, String projectName, String resourceName, int columnWidth) {
		// An empty or blank project name always gives "...\resource".
		if (projectName.length() == 0) {
			return concat(START_SUBSTITUTE, resourceName);
		} else {
			String path = null;
			if(projectName.trim().length() == 0) {
				path = concat(START_SUBSTITUTE, resourceName);
			} else {
				path = concat(lineStart, projectName, SUBSTITUTE, resourceName);
			}
			// The project form is kept only if it is strictly narrower than the column.
			if (getTextExtent(path) < columnWidth) {
				return path;
			} else {
				return concat(START_SUBSTITUTE, resourceName);
			}
		}
	}

	/** Concatenates some strings into one */
	private String concat(String... st) {
		StringBuilder result = new StringBuilder();
		for(String string: st) {
			result.append(string);
		}
		return result.toString();
	}

	private List<String> removeEmptyStringArrays(List<String> strArrays) {
		return strArrays.stream().filter(strArray -> !isEmptyStringArray(strArray)).collect(Collectors.toList());
	}

	private boolean isEmptyStringArray(String str) {
		if (str == null || str.trim().equals(EMPTY)) {
			return true;
		} else {
			return false;
		}
	}

	private int getTextExtent(String in) {
		// Returns the width in pixels for the GC's current font, so the GC must not be disposed
		// while building.
		return mGc.textExtent(in).x;
	}

	private static boolean isEmpty(String in) {
		if ((in == null) || (in.trim().length() == 0)) {
			return true;
		} else {
			return false;
		}
	}
}
