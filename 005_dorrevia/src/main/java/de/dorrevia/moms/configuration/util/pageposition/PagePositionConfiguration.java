package de.dorrevia.moms.configuration.util.pageposition;

import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Configuration for page print positions.<br>
 * Configured page positions are 1-based.
 */
public class PagePositionConfiguration extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	public static String XML_ATTR_NAME_PAGES_PARAM_NAME = "pagesParameterName";

	private boolean sheetFrontPages;

	private boolean sheetBackPages;

	private List<Integer> fixPositions = new ArrayList<Integer>();

	private List<StartAndInterval> startAndIntervals = new ArrayList<StartAndInterval>();

	private boolean lastSheetFrontPage;

	private boolean lastSheetBackPage;

	private Boolean useDynamicPages;

	private String pagesParameterName;

	@Override
	public String toString() {
		return "sheetFrontPages: " + sheetFrontPages + ", sheetBackPages: " + sheetBackPages + ", fixPositions: " + fixPositions + ", startAndIntervals: "
				+ startAndIntervals + ", lastSheetFrontPage: " + lastSheetFrontPage + ", lastSheetBackPage: " + lastSheetBackPage + ", useDynamicPages"
				+ useDynamicPages + ", pagesParameterName" + pagesParameterName;
	}

	/**
	 * Collects every problem found instead of stopping at the first. Positions are 1-based, so
	 * values below 1 are reported.
	 */
	public void validate(Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo, NodeResolver nodeResolver) {
		for (int pos : fixPositions) {
			if (pos < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("PagePositionConfiguration.invalidFixPos"), nodeResolver.resolveNode(this, "FixPosition", "" + pos),
						"FixPosition", false));
			}
		}

		for (StartAndInterval startAndInterval : startAndIntervals) {
			if (startAndInterval.getStart() < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("PagePositionConfiguration.invalidStartPos"), nodeResolver.resolveNode(startAndInterval, "start"), "start",
						true));
			}
			if (startAndInterval.getInterval() < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("PagePositionConfiguration.invalidInterval"), nodeResolver.resolveNode(startAndInterval, "interval"),
						"interval", true));
			}
		}
		// A null useDynamicPages counts as false, the same rule forceIsUseDynamicPages applies.
		if (useDynamicPages != null && useDynamicPages && (pagesParameterName == null || pagesParameterName.isEmpty())) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("ParameterSetterValidator.parameterNameNotSet"), nodeResolver.resolveNode(this, XML_ATTR_NAME_PAGES_PARAM_NAME),
					XML_ATTR_NAME_PAGES_PARAM_NAME, true));

		}

	}

	/**
	 * Get all page positions
	 * 
	 * @deprecated use {@link #getPagePositions(int, int[], boolean, List)}
	 */
	@Deprecated
	public boolean[] getPagePositions(int sheetCount) {
		return getPagePositions(sheetCount, null, false, null);
	}

	/**
	 * Return all page print positions.<br>
	 * Return an array of positions, where print positions are set to true.<br>
	 * The array length is two times the number of sheets.<br>
	 * <br>
	 * {@code twosidedSheetIndexes} and {@code onlyExistingBackPages} are considered if {@link #sheetBackPages} is true.<br>
	 * If {@code onlyExistingBackPages == false} then all back pages are set to true.<br>
	 * Otherwise, when {@code onlyExistingBackPages == true} and {@code twosidedSheetIndexes == null} then all back pages are set to false.<br>
	 * Otherwise sheet indexes given in {@code twosidedSheetIndexes} are set to true,<br>
	 * all others are set false.
	 * 
	 * @param sheetCount
	 *            number of sheets
	 * @param twosidedSheetIndexes
	 *            sheet indexes for back pages to be set. Sorted in ascending order.<br>
	 *            (0-based)
	 * @param onlyExistingBackPages
	 *            true if only back pages are considerd (restricted by {@code twosidedSheetIndexes})<br>
	 *            false if all back pages are set to true.
	 * @param dynamicPagePositions
	 *            additional 1-based page positions to be set, may be null
	 * @return page print positions
	 */
	public boolean[] getPagePositions(int sheetCount, int[] twosidedSheetIndexes, boolean onlyExistingBackPages, List<Integer> dynamicPagePositions) {
		// Even indexes are front pages and odd indexes are back pages. For example, 3 sheets give
		// length 6: fronts at 0, 2 and 4, backs at 1, 3 and 5.
		boolean[] pagePositions = new boolean[2 * sheetCount];
		// Without this return, the last-sheet steps below would index -2 and -1. A negative
		// sheetCount already fails on the allocation above.
		if (sheetCount == 0) {
			return pagePositions;
		}
		// if all front or back pages belong to this aspect, fill by hand
		if (sheetFrontPages) {
			for (int i = 0; i < pagePositions.length; i += 2) {
				pagePositions[i] = true;
			}
		}
		if (sheetBackPages) {
			for (int i = 1; i < pagePositions.length; i += 2) {
				if (!onlyExistingBackPages) {
					pagePositions[i] = true;
				} else {
					if (twosidedSheetIndexes != null) {
						// i / 2 is the 0-based sheet index, so index 5 is sheet 2. binarySearch
						// needs twosidedSheetIndexes sorted ascending. When the array is null,
						// back pages stay false here.
						pagePositions[i] = Arrays.binarySearch(twosidedSheetIndexes, i / 2) >= 0;
					}
				}

			}
		}

		// if all front and back pages belong to this aspect, we can return now
		if (sheetFrontPages && sheetBackPages) {
			// This return skips fixed, interval, last-sheet and dynamic positions. Back pages left
			// false by onlyExistingBackPages therefore stay false.
			return pagePositions;
		}

		// now, complete the pagePositions array
		// first, fix positions
		for (int pos : fixPositions) {
			int i = pos - 1;
			// Positions outside 1..2*sheetCount are ignored silently, not rejected.
			if (i >= 0 && i <= pagePositions.length - 1) {
				pagePositions[i] = true;
			}
		}

		// second, start at position x with interval i
		for (StartAndInterval startInterval : startAndIntervals) {
			int i = startInterval.getStart() - 1;
			if (i >= 0 && i <= pagePositions.length - 1) {
				pagePositions[i] = true;
				int interval = startInterval.getInterval();
				// This method may run on a configuration that validate would reject. Skipping also
				// avoids a modulo by zero below. The start position itself is still set.
				if (interval < 1) { // no repetition for intervals below 1
					continue;
				}
				for (int j = i + 1; j < pagePositions.length; j++) {
					// Example: start 2 and interval 3 give i = 1, so 1-based positions 2, 5, 8 and
					// so on are set.
					if ((j - i) % interval == 0) {
						pagePositions[j] = true;
					}
				}
			}
		}

		// third, last sheet front and back page
		if (lastSheetFrontPage) {
			pagePositions[pagePositions.length - 2] = true;
		}
		if (lastSheetBackPage) {
			pagePositions[pagePositions.length - 1] = true;
		}

		if (dynamicPagePositions != null) {
			for (int pos : dynamicPagePositions) {
				int i = pos - 1;
				if (i >= 0 && i <= pagePositions.length - 1) {
					pagePositions[i] = true;
				}
			}
		}

		return pagePositions;
	}

	public List<Integer> getFixPositions() {
		return fixPositions;
	}

	public void setFixPositions(List<Integer> fixPositions) {
		this.fixPositions = fixPositions;
	}

	public List<StartAndInterval> getStartAndIntervals() {
		return startAndIntervals;
	}

	public void setStartAndIntervals(List<StartAndInterval> startAndIntervals) {
		this.startAndIntervals = startAndIntervals;
	}

	public boolean getLastSheetFrontPage() {
		return lastSheetFrontPage;
	}

	public void setLastSheetFrontPage(boolean lastSheetFrontPage) {
		this.lastSheetFrontPage = lastSheetFrontPage;
	}

	public boolean getLastSheetBackPage() {
		return lastSheetBackPage;
	}

	public void setLastSheetBackPage(boolean lastSheetBackPage) {
		this.lastSheetBackPage = lastSheetBackPage;
	}

	public boolean getSheetFrontPages() {
		return sheetFrontPages;
	}

	public void setSheetFrontPages(boolean sheetFrontPages) {
		this.sheetFrontPages = sheetFrontPages;
	}

	public boolean getSheetBackPages() {
		return sheetBackPages;
	}

	public void setSheetBackPages(boolean sheetBackPages) {
		this.sheetBackPages = sheetBackPages;
	}

	public Boolean getUseDynamicPages() {
		return useDynamicPages;
	}

	public void setUseDynamicPages(Boolean useDynamicPages) {
		this.useDynamicPages = useDynamicPages;
	}

	public String getPagesParameterName() {
		return pagesParameterName;
	}

	public void setPagesParameterName(String pagesParameterName) {
		this.pagesParameterName = pagesParameterName;
	}

	/**
	 * Treats an unset (null) flag as false.
	 */
	public boolean forceIsUseDynamicPages() {
		return useDynamicPages != null && useDynamicPages;
	}

	/**
	 * A parameter name counts only when dynamic pages are enabled and the name is non-empty.
	 */
	public boolean hasActivePagesParameterName() {
		return forceIsUseDynamicPages() && pagesParameterName != null && pagesParameterName.length() > 0;
	}
}
