/*
 * Filter that reports a word whenever the wrapped Pattern's findFirst matches anywhere in it; the
 * markers and origin checker are ignored.
 */
package de.dorrevia.mtext.tonic.spell;

import java.util.Set;

/**
 * Removes words matching the given pattern
 */
public class FilterPattern implements SpellCheckerCleaner.Filter {

	private final Pattern mPattern;

	public FilterPattern(Pattern pattern) {
		mPattern = pattern;
	}

	@Override
	public boolean test(String word, Set<Marker> markers, SpellChecker origin) {
		return mPattern.findFirst(word);
	}
}
