package de.dorrevia.mtext.workbench.afpviewer.afp.search;

import java.text.Normalizer;

/**
 * Normalizes characters while it is requested from a given {@link AFPSearchConfig search config}.
 * Note that in general there are characters which become ignored and either mapped to
 * {@link #CHAR_IGNORE} or removed from the result of {@link #normalizeString(String, AFPSearchConfig)}.
 * For example, white spaces will become marked to ignore for all following characters until first
 * character != ignore and a word hyphen becomes removed if it does not follow a whitespace or another
 * removed hyphen.
 */
final class AFPSearchNormalizer {

	/**
	 * Alternative Unicode character which marks a normalized char to ignore in the result string.
	 * If a char was normalized to this value it should be ignored and removed from result string.
	 */
	public static final char CHAR_IGNORE = '\uFFFD';

	private final AFPSearchConfig mConfig;
	private boolean mIgnoreNextWhitespace = false;
	private boolean mKeepNextHyphenation = false;

	public AFPSearchNormalizer(AFPSearchConfig config) {
		mConfig = config;
	}

	public char normalizeChar(char c) {
		if (Character.isWhitespace(c)) {
			// Only the first whitespace of a run becomes a space; later ones are dropped until a
			// char that is not ignored clears the flag.
			c = mIgnoreNextWhitespace ? CHAR_IGNORE : ' ';
			mIgnoreNextWhitespace = true;
			return c;
		}

		if (mConfig.mCollapseHyphenation)
			c = removeHyphenation(c);

		if (mConfig.mIgnoreCase)
			c = toUpperCase(c);

		if (mConfig.mIgnoreAccents)
			c = removeAccents(c);

		// Reset the flags unless the char was ignored by the previous steps.
		mIgnoreNextWhitespace = (c != CHAR_IGNORE) ? false : mIgnoreNextWhitespace;
		// A dropped hyphen leaves both flags set, so a second hyphen directly after it is kept and
		// the following whitespace is swallowed.
		mKeepNextHyphenation = (c != CHAR_IGNORE) ? false : mKeepNextHyphenation;
		return c;
	}

	private char removeHyphenation(char c) {
		// A hyphen is dropped unless it follows a whitespace or a dropped hyphen, and it swallows
		// the next whitespace, e.g. "co-\nop" becomes "COOP" and "a-b" becomes "AB".
		if (!mIgnoreNextWhitespace && !mKeepNextHyphenation && isHyphenationCharacter(c)) {
			mKeepNextHyphenation = true;
			mIgnoreNextWhitespace = true;
			return CHAR_IGNORE;
		}
		return c;
	}

	private boolean isHyphenationCharacter(char c) {
		// -	&#x002D;	(hyphen-minus)
		// ­	&#x00AD;	(soft-hyphen)
		// ‐	&#x2010;	(hyphen)
		// ﹣	&#xFE63;	(small hyphen-minus)
		// －	&#xFF0D;	(full-width hyphen-minus)
		return (c == 0x002D || c == 0x00AD || c == 0x2010 || c == 0xFE63 || c == 0xFF0D);
	}

	private char toUpperCase(char c) {
		String str = new String(new char[] { c });
		// Uppercasing can expand ("ß" becomes "SS"); only the first char is kept.
		str = str.toUpperCase(mConfig.mLocale);
		return str.charAt(0);
	}

	private char removeAccents(char c) {
		String str = new String(new char[] { c });
		// NFKD splits base letters from marks, so 'É' yields 'E'. A char with no part in '!'..'z'
		// becomes CHAR_IGNORE and drops out of the search entirely.
		String normalizedString = Normalizer.normalize(str, Normalizer.Form.NFKD);

		for (int i = 0; i < normalizedString.length(); i++) {
			char resultingChar = normalizedString.charAt(i);

			// Only \x0021 - \x007A is accepted (printable ASCII from '!' up to 'z').
			if (resultingChar <= 0x0020 || resultingChar > 0x007A)
				continue;

			// Return first resulting char within the accepted range.
			return resultingChar;
		}

		return CHAR_IGNORE;
	}

	/**
	 * A fresh normalizer starts with cleared flags; with default config "  a-b" becomes " AB".
	 */
	public static String normalizeString(String str, AFPSearchConfig config) {
		AFPSearchNormalizer normalizer = new AFPSearchNormalizer(config);
		StringBuilder resultString = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			c = normalizer.normalizeChar(c);
			if (c != CHAR_IGNORE)
				resultString.append(c);
		}
		return resultString.toString();
	}

}
