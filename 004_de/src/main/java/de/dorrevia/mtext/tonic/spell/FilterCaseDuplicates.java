/*
 * Filter that reports a word when a less-capitalized variant of it is stored. An all-upper word is
 * looked up capitalized and then lower-cased; a capitalized word is looked up only lower-cased.
 * For example, with "paris" stored and no markers, "PARIS" misses "Paris", hits "paris" and
 * returns true.
 */
package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.FindResult;
import de.dorrevia.mtext.tonic.spell.storage.Storage;

import java.util.Set;

/**
 * Removes words where a case-variant is already present
 */
public class FilterCaseDuplicates implements SpellCheckerCleaner.Filter {

	@Override
	public boolean test(String word, Set<Marker> markers, SpellChecker origin) {
		return isCaseDuplicate(word, origin.getStorage());
	}

	private boolean isCaseDuplicate(String word, Storage storage) {
		boolean upperCased = StringUtils.isUpperCased(word);
		if (upperCased) {
			FindResult found = storage.find(StringUtils.asCapitalized(word));
			if (found(found)) {
				return true;
			}
		}

		if (upperCased || StringUtils.isCapitalized(word)) {
			FindResult found = storage.find(StringUtils.asLowerCased(word));
			if (found(found)) {
				return true;
			}
		}
		return false;
	}

	private boolean found(FindResult result) {
		if (result == FindResult.NOT_FOUND) {
			return false;
		}
		// A variant marked KEEP_CASE does not count as a duplicate, so the word is not reported.
		if (result.getMarkers().contains(Marker.KEEP_CASE)) {
			return false;
		}
		return true;
	}
}
