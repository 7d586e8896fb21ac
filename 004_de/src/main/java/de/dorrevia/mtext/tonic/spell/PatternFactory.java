/*
 * Escapes every dash in the pattern string before passing it to PatternRegex.compile.
 */
package de.dorrevia.mtext.tonic.spell;

public class PatternFactory {
	public static Pattern compile(String pattern) {
		// dashes must be escaped to disambiguate from ranges
		int dash = pattern.indexOf('-');
		if (dash > -1) {
			StringBuilder escaped = new StringBuilder();
			escaped.append(pattern, 0, dash);
			escaped.append("\\-");
			// Copies the text between consecutive dashes and escapes each dash. For example,
			// "a-b-c" becomes a\-b\-c, and a trailing dash, as in "ab-", ends the loop with
			// nothing left to copy.
			while (dash > -1 && dash < pattern.length() - 1) {
				int next = pattern.indexOf('-', dash + 1);
				if (next > -1) {
					escaped.append(pattern, dash + 1, next);
					escaped.append("\\-");
					dash = next;
				} else {
					escaped.append(pattern.substring(dash + 1));
					dash = -1;
				}
			}
			pattern = escaped.toString();
		}

		return PatternRegex.compile(pattern);
	}
}
