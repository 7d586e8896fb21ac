/*
 * Wraps a compiled java.util.regex pattern behind the spell checker's Pattern interface. compile
 * is the only way to create one, and an invalid expression fails there.
 */
package de.dorrevia.mtext.tonic.spell;

import java.util.regex.Matcher;

/**
 * {@link Pattern} on a regular expression of java.util.regex.
 */
class PatternRegex implements Pattern {

	private final java.util.regex.Pattern mPattern;

	private PatternRegex(java.util.regex.Pattern pattern) {
		mPattern = pattern;
	}

	static Pattern compile(String pattern) {
		return new PatternRegex(java.util.regex.Pattern.compile(pattern));
	}

	@Override
	public boolean findFirst(String data) {
		// find succeeds on a match anywhere in the text, not only on the whole text.
		return mPattern.matcher(data).find();
	}

	/**
	 * The replacement is taken literally.
	 */
	@Override
	public String replaceFirst(String data, String replacement) {
		return mPattern.matcher(data).replaceFirst(Matcher.quoteReplacement(replacement));
	}
}
