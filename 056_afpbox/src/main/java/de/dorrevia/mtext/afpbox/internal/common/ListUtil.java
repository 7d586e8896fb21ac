package de.dorrevia.mtext.afpbox.internal.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtil {
	private ListUtil() {
		// nothing here
	}

	/**
	 * Returns a new list with the elements of the given list in reverse order; the given list is
	 * left unchanged.
	 */
	public static <T> List<T> reverse(List<T> list) {
		List<T> result = new ArrayList<>(list);
		Collections.reverse(result);
		return result;
	}
}
