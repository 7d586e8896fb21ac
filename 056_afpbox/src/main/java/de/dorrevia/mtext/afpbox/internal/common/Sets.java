package de.dorrevia.mtext.afpbox.internal.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Sets {
	private Sets() {
		// nothing here
	}

	/**
	 * Returns an unmodifiable set of the given elements, e.g. for constant sets of type IDs.
	 */
	@SafeVarargs
	public static <T> Set<T> newUnmodifiableHashSet(T... elements) {
		return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(elements)));
	}
}
