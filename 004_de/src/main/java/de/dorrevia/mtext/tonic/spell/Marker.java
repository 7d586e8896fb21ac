package de.dorrevia.mtext.tonic.spell;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Markers for dictionary words.
 */
public enum Marker {
	KEEP_CASE,
	NO_SUGGEST,
	
	COMPOUND_BEGIN,
	COMPOUND_MIDDLE,
	COMPOUND_END,
	ONLY_IN_COMPOUND,

	FORBIDDEN,
	;
	
	/**
	 * Returns an immutable empty set when both inputs are empty, and a new EnumSet otherwise.
	 */
	public static Set<Marker> merge(Set<Marker> s1, Set<Marker> s2) {
		if (s1.isEmpty() && s2.isEmpty()) {
			return Collections.emptySet();
		}
		EnumSet<Marker> markers = EnumSet.noneOf(Marker.class);
		markers.addAll(s1);
		markers.addAll(s2);

		// Special case to be able to merge two entries, each having a different marker.
		if (s1.contains(ONLY_IN_COMPOUND) != s2.contains(ONLY_IN_COMPOUND)) {
			// ONLY_IN_COMPOUND is kept only when both entries carry it, so a word that is also
			// stored standalone stays valid on its own.
			markers.remove(ONLY_IN_COMPOUND);
		}

		return markers;
	}
}
