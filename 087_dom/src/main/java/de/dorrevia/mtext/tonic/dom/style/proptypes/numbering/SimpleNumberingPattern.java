/*
 * Parses a pattern such as '%2.%01' into literal text parts and level placeholders, then fills the
 * placeholders from supplied values. The distinct referenced levels are sorted ascending, and
 * build and buildCSS take the caller's values by position in that sorted list, so values must come
 * in ascending level order. Equality and hashing use only the source string.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleNumberingPattern implements SourceTrackPrimitiveValue {

	private static final char CONTROL_CHARACTER = '%';

	private final String mPattern;
	private final Object[] mParts;

	private final List<Integer> mSortedLevels;

	public static SimpleNumberingPattern compile(String pattern) {
		StringBuilder lastTextPart = new StringBuilder();
		List<Object> parts = new ArrayList<>(2);
		List<Integer> refParts = new ArrayList<>(1);

		for (int i = 0; i < pattern.length(); i++) {
			char character = pattern.charAt(i);
			if (character == CONTROL_CHARACTER) {
				if (lastTextPart.length() > 0) { // flush previous text part
					parts.add(lastTextPart.toString());
					lastTextPart.setLength(0);
				}
				// On success the returned index is just past the level digit, and the loop's i++
				// lands there, hence next - 1. On -1 only the '%' becomes text and scanning
				// resumes after it, so '%x' stays literal '%x'.
				int next = parseControlSequence(pattern, i + 1, parts, refParts);
				if (next > i) {
					i = next - 1;
				}
				else {
					lastTextPart.append(character);
				}
			}
			else {
				lastTextPart.append(character);
			}
		}
		if (lastTextPart.length() > 0) {
			parts.add(lastTextPart.toString());
		}
		return new SimpleNumberingPattern(pattern, parts.toArray(), refParts);
	}

	private static int parseControlSequence(String pattern, int pos, List<Object> parts, List<Integer> refParts) {
		// skip leading characters (e.g. * or 00)
		char prefixChar = 0;
		int prefixLen = 0;
		for (int i = pos; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// A level is a single digit from 1 to 9, and '0' counts as a prefix character: '%01'
			// gives prefix '0' of length 1 and level 1, while '%12' reads level 1 followed by
			// literal '2'.
			if (c > '0' && c <= '9') {
				Value result;
				result = new Value(c - '0', prefixChar, prefixLen);
				parts.add(result);
				refParts.add(result.mLevel);
				return i + 1;
			}
			else {
				if (prefixChar == 0) { // first prefix character
					prefixChar = c;
					prefixLen = 1;
				}
				else { // only one kind of prefix character is allowed
					// Mixed prefixes such as '*0' abort the sequence.
					if (c != prefixChar) {
						return -1;
					}
					prefixLen++;
				}
			}
		}
		return -1;
	}

	private SimpleNumberingPattern(String pattern, Object[] parts, List<Integer> levels) {
		mPattern = pattern;
		mParts = parts;
		// Duplicates are dropped, so '%1-%1' needs only one value.
		mSortedLevels = new ArrayList<>();
		for (Integer level : levels) {
			if (!mSortedLevels.contains(level)) {
				mSortedLevels.add(level);
			}
		}
		Collections.sort(mSortedLevels);
	}

	public List<Integer> getLevelsNeeded() {
		return Collections.unmodifiableList(mSortedLevels);
	}

	/**
	 * Example: '%2.%01' has sorted levels [1, 2]; with values ["3", "12"] it gives "12.03", as
	 * level 1 reads index 0 and is padded with one '0'.
	 */
	public String build(List<String> levelValues) {
		StringBuilder builder = new StringBuilder();
		for (Object part : mParts) {
			if (part instanceof String) {
				builder.append(part);
			}
			else if (part instanceof Value) {
				Value level = (Value) part;
				builder.append(level.format(levelValues, mSortedLevels));
			}
			else {
				// compile only ever stores Strings and Values in mParts, so reaching this branch
				// means that invariant was broken.
				throw new AssertionError();
			}
		}
		return builder.toString();
	}

	/**
	 * Emits each literal in double quotes and each formatted value unquoted, separated by spaces;
	 * a final literal gets a space inside its closing quote, and a final value is followed by a
	 * quoted space. Example: '%1.' with value '4' gives 4 ". ".
	 */
	public String buildCSS(List<String> levelValues) {
		StringBuilder builder = new StringBuilder();
		boolean lastIsString = false;
		for (int i = 0; i < mParts.length; i++) {
			Object part = mParts[i];
			if (part instanceof String) {
				builder.append(" \"");
				builder.append(part);
				if (i == mParts.length - 1) {
					builder.append(" \"");
				}
				else {
					builder.append("\" ");
				}
				lastIsString = true;
			}
			else if (part instanceof Value) {
				Value level = (Value) part;
				builder.append(level.format(levelValues, mSortedLevels));
				lastIsString = false;
			}
			else {
				throw new AssertionError();
			}
		}
		if (!lastIsString) {
			builder.append(" \" \"");
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return mPattern;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mPattern == null) ? 0 : mPattern.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleNumberingPattern other = (SimpleNumberingPattern) obj;
		if (mPattern == null) {
			if (other.mPattern != null)
				return false;
		}
		else if (!mPattern.equals(other.mPattern))
			return false;
		return true;
	}

	private static class Value {
		private final int mLevel;
		private final char mLeadingChar;
		private final int mLeading;

		public Value(int level, char leadingChar, int leading) {
			mLevel = level;
			mLeadingChar = leadingChar;
			mLeading = leading;
		}

		/**
		 * Pads on the left with the prefix character; the loop adds mLeading - length + 1
		 * characters, so prefix '0' of length 1 turns '1' into '01' but leaves '12' alone because
		 * 1 < 2.
		 */
		public String format(List<String> levelValues, List<Integer> sortedLevels) {
			int idx = sortedLevels.indexOf(mLevel);
			String value = levelValues.get(idx);
			if (mLeading < value.length()) {
				return value;
			}
			StringBuilder result = new StringBuilder();
			for (int i = value.length(); i <= mLeading; i++) {
				result.append(mLeadingChar);
			}
			result.append(value);
			return result.toString();
		}
	}

}
