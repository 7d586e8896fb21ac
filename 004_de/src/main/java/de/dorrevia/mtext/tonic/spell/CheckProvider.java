package de.dorrevia.mtext.tonic.spell;

import de.dorrevia.mtext.tonic.spell.storage.FindResult;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfigBuilder;
import de.dorrevia.mtext.tonic.spell.storage.Storage;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Decides whether a word is correct: exact lookup first, then other case variants, then compound
 * rules, then splitting into two or three parts.
 */
class CheckProvider {
	/**
	 * Lets an upper-cased "SS" also match a stored "ß" when an all-upper word is looked up.
	 */
	private static MappingConfig SHARP_S_MAPPING = MappingConfigBuilder.builder().map("SS", "ß").setIgnoreCase(true).build();

	private final Storage mStorage;
	private final Settings mSettings;

	CheckProvider(Storage storage, Settings settings) {
		mStorage = storage;
		mSettings = settings;
	}

	boolean check(String word) {
		return check(word, null);
	}

	/**
	 * A null actualCompoundType means a standalone word. Otherwise the word is a compound part and
	 * must carry that marker. Splitting only starts from the standalone call, so parts are never
	 * split again.
	 */
	private boolean check(String word, Marker actualCompoundType) {
		FindResult result = mStorage.find(word);
		if (found(word, result, true, actualCompoundType)) {
			return true;
		}

		// Don't check for other case variants or compounds when the word is explicitly marked as forbidden
		if (result.getMarkers().contains(Marker.FORBIDDEN)) {
			return false;
		}

		if (checkDifferentCase(word, actualCompoundType)) {
			return true;
		}

		if (actualCompoundType == null) {
			if (checkCompoundPatterns(word)) {
				return true;
			}

			if (checkCompounds(word)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * KEEP_CASE entries accept a changed case only when sharp checking is on. Words that are
	 * neither all-upper nor capitalized get no second lookup.
	 */
	boolean checkDifferentCase(String word, Marker actualCompoundType) {
		if (StringUtils.isUpperCased(word)) {
			// For a word with all upper case we will find upper-cased, lower-cased,
			// and capitalized variants
			if (mSettings.isCheckSharps()) {
				if (word.contains("ß")) {
					// there are no upper cased variants with 's' having two chars
					return false;
				}

				if (word.contains("SS")) {
					return found(word, findWithSharpS(word), true, actualCompoundType);
				}

				return found(word, mStorage.findIgnoreCase(word), true, actualCompoundType);
			}

			// no sharps
			return found(word, mStorage.findIgnoreCase(word), false, actualCompoundType);

		} else if (StringUtils.isCapitalized(word)) {
			// For capitalized words we will find lower-cased and upper-cased.
			return found(word, mStorage.find(StringUtils.asLowerCased(word)), mSettings.isCheckSharps(), actualCompoundType);
		}

		return false;
	}

	private boolean found(String original, Iterable<FindResult> findResult, boolean ignoreKEEPCASE,
						  Marker actualCompoundType) {
		for (FindResult result : findResult) {
			if (found(original, result, ignoreKEEPCASE, actualCompoundType)) {
				return true;
			}
		}
		return false;
	}

	private boolean found(String original, FindResult findResult, boolean ignoreKEEPCASE,
						  Marker actualCompoundType) {
		if (findResult == FindResult.NOT_FOUND) {
			return false;
		}

		Set<Marker> markers = findResult.getMarkers();
		if (markers.contains(Marker.FORBIDDEN)) {
			return false;
		}

		if (!checkCompoundConstraints(original, markers, actualCompoundType)) {
			return false;
		}

		if (!ignoreKEEPCASE && markers.contains(Marker.KEEP_CASE)) {
			return false;
		}

		return true;
	}

	private Iterable<FindResult> findWithSharpS(String word) {
		return mStorage.findWithMapping(word, SHARP_S_MAPPING);
	}

	private boolean checkCompoundPatterns(String word) {
		List<Pattern> compoundRules = mSettings.getCompoundRules();
		for (Pattern pattern : compoundRules) {
			if (pattern.findFirst(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every part is at least min chars long. With min 3, a 7-char word is tried as two parts only,
	 * since three parts need at least 9 chars.
	 */
	private boolean checkCompounds(String word) {
		final int min = mSettings.getCompoundMin();

		if (!mSettings.isCompoundFlagUsed()) {
			return false;
		}

		// first try compounds of two words
		if (word.length() < 2 * min) {
			return false;
		}

		// With min 3, "abcdefg" is tried as "abc|defg" and "abcd|efg".
		for (int j = min; j <= word.length() - min; j++) {
			final String part1 = word.substring(0, j);
			final String part2 = word.substring(j);
			if (check(part1, Marker.COMPOUND_BEGIN)) {
				if (check(part2, Marker.COMPOUND_END)) {
					return true;
				}
			}
		}

		// next try compounds of three words
		if (word.length() < 3 * min) {
			return false;
		}

		// j is where the last part starts and k where the middle part starts. Both loops keep
		// every part at least min chars long.
		for (int j = 2 * min; j <= word.length() - min; j++) {
			for (int k = min; k <= j - min; k++) {
				final String part1 = word.substring(0, k);
				final String part2 = word.substring(k, j);
				final String part3 = word.substring(j);

				if (check(part1, Marker.COMPOUND_BEGIN)) {
					if (check(part2, Marker.COMPOUND_MIDDLE)) {
						if (check(part3, Marker.COMPOUND_END)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private boolean checkCompoundConstraints(String word, Set<Marker> markers, Marker actualCompoundType) {
		if (actualCompoundType != null) {
			// we are looking for a word within a compound

			if (mSettings.isCheckCompoundCase()) {
				if (!checkCompoundCase(word, actualCompoundType)) {
					// incorrect case
					return false;
				}
			}

			// must have the expected compound type
			return markers.contains(actualCompoundType);

		} else {
			// we are looking for a standalone word

			if (markers.contains(Marker.ONLY_IN_COMPOUND)) {
				// standalone word, but only allowed in compound
				return false;
			}

			return true;
		}
	}

	/**
	 * Only the three compound-part markers reach here; any other type throws AssertionError.
	 */
	private boolean checkCompoundCase(String part, Marker type) {
		switch (type) {
			case COMPOUND_BEGIN:
				// All parts allowed
				return true;
			case COMPOUND_MIDDLE:
			case COMPOUND_END:
				// First character must not be capital
				return StringUtils.isLowerCase(part.charAt(0));
			default:
				throw new AssertionError();
		}
	}
}
