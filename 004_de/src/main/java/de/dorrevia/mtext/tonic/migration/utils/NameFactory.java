package de.dorrevia.mtext.tonic.migration.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class to create names with increasing numbers for the same prefix,
 * e.g., "the_name_1" and "the_name_2".
 */
public final class NameFactory {
	private final Map<String, Integer> mMapPrefixToLastNumber = new LinkedHashMap<String, Integer>();

	public String newName(String prefix) {
		// No separator is inserted: prefix "x" gives "x1", then "x2".
		return prefix + mMapPrefixToLastNumber.compute(prefix, (p, i) -> i != null ? i + 1 : 1);
	}

	/**
	 * Makes the last number for the prefix available again; throws when none is left to cancel.
	 */
	public void cancelLastName(String prefix) {
		if (mMapPrefixToLastNumber.compute(prefix, (p, i) -> i != null ? i - 1 : -1) < 0) {
			throw new IllegalStateException("There are no names to be cancelled!");
		}
	}
}
