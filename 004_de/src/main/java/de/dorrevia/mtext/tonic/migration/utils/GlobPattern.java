/*
 * Builds an anchored regular expression from a glob by walking it one character at a time. A slash
 * of either kind matches either separator, '?' matches one non-slash character, and each '*' or
 * '**' becomes a named capture group, numbered in order of appearance, so callers can later read
 * what each wildcard matched by name. The group counts are kept so callers know how many names
 * exist.
 */
package de.dorrevia.mtext.tonic.migration.utils;

import java.util.regex.Pattern;

/**
 * Translates a glob pattern into a regular expression with named groups for the wildcards.
 */
class GlobPattern {
	private static final String REGEX_META_CHARS = ".^$+{[]|()";
	private static final String ANY_SLASH = "[\\\\/]";
	private static final String ANYTHING_BUT_SLASH = "[^\\\\/]";

	private static boolean isRegexMeta(char c) {
		return REGEX_META_CHARS.indexOf(c) != -1;
	}

	private static char next(String glob, int i) {
		if (i < glob.length()) {
			return glob.charAt(i);
		}
		return 0;
	}

	/**
	 * Looks two places back because callers pass the index already advanced past the current
	 * character; returns 0 near the start.
	 */
	private static char previous(String glob, int i) {
		if (i > 1) {
			return glob.charAt(i - 2);
		}
		return 0;
	}

	public static String asteriskGroup(int i) {
		return "a"+i;
	}

	public static String doubleAsteriskGroup(int i) {
		return "d"+i;
	}

	public static GlobPattern compile(String pattern) {
		return new GlobPattern(pattern);
	}

	public final Pattern mPattern;
	public final int mNumAsteriskGroups;
	public final int mNumDoubleAsteriskGroups;

	public GlobPattern(String globPattern) {
		StringBuilder regex = new StringBuilder("^");
		int i = 0;
		int numDoubleAsteriskGroups = 0;
		int numAsteriskGroups = 0;

		while (i < globPattern.length()) {
			char c = globPattern.charAt(i++);
			switch (c) {
				case '\\':
					// matches either kind of slash
					regex.append(ANY_SLASH);
					break;
				case '/':
					regex.append(ANY_SLASH);
					break;
				case '*':
					if (next(globPattern, i) == '*') {
						//crosses directory boundaries
						char nextNext = next(globPattern, i + 1);
						if ((nextNext == '\\') || (nextNext == '/')) {
							regex.append("(?<").append(doubleAsteriskGroup(numDoubleAsteriskGroups++)).append(">").append("(?:.+").append(ANY_SLASH).append(")|)");
							i += 2;
						} else {
							regex.append("(?<").append(doubleAsteriskGroup(numDoubleAsteriskGroups++)).append(">").append(".*)");
							i++;
						}
					} else {
						//within directory boundary
						regex.append("(?<").append(asteriskGroup(numAsteriskGroups++)).append(">").append(ANYTHING_BUT_SLASH).append("*)");
					}
					break;
				case '?':
					regex.append(ANYTHING_BUT_SLASH);
					break;
				case '.':
					char prev = previous(globPattern, i);
					char next = next(globPattern, i);
					if (prev == 0 || prev == '/' || prev == '\\') {
						if (next == 0 || next == '/' || next == '\\') {
							// skip a "." path segment together with its slash
							i++;
							break;
						}
						char nextNext = next(globPattern, i + 1);
						// A '..' segment throws here instead of being matched as literal dots.
						if (next == '.' &&
								(nextNext == 0 || nextNext == '/' || nextNext == '\\'))
							throw new IllegalArgumentException(
									"Path matcher cannot match path " +
											"with \"..\" correctly");
					}
					// otherwise the dot is a literal
				default:
					if (isRegexMeta(c)) {
						regex.append('\\');
					}
					regex.append(c);
					break;
			}
		}
		// Anchoring with ^ and $ means the whole path must fit the pattern, whether matches() or
		// find() is used.
		mPattern = Pattern.compile(regex.append('$').toString());
		mNumAsteriskGroups = numAsteriskGroups;
		mNumDoubleAsteriskGroups = numDoubleAsteriskGroups;
	}
}
