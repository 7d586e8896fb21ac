package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.EscapeOptions;

/**
 * Replaces control characters of the MTEXT specific definition with proper control characters.
 * 
 */
public class ControlCharactersReplacer {

	/**
	 * A replacer must not append anything when it returns false; otherwise State.replace would
	 * also append the original character.
	 */
	private static interface Replacer {
		/**
		 * Checks if the current position within the state points to a replaceable character
		 * sequence.
		 * The state is mutable within the function and may change. It is only changed in the
		 * function
		 * if a replacer has performed something. In the case the current character is not a valid
		 * character sequence for this replacer (eg. because of invalid options) the replacer will
		 * not alter the state.
		 * 
		 * @param options The options to determine behavior.
		 * @param classicChar The control char at the start of the candidate sequence.
		 * @param state The state object.
		 * @return True if a replacement was found else false.
		 */
		boolean replace(int options, char classicChar, State state);
	}

	private static class NoopReplacer implements Replacer {
		@Override
		public boolean replace(int options, char classicChar, State state) {
			return false;
		}
	}

	private static class ControlCharacter implements Replacer {
		private int mEscapeOption;
		private char mTonicReplacement;

		ControlCharacter(int escapeOption, char tonicReplacement) {
			mEscapeOption = escapeOption;
			mTonicReplacement = tonicReplacement;
		}

		@Override
		public boolean replace(int options, char classicChar, State state) {
			// Option bit 1 enables '^', 2 enables '_' and 4 enables ';'. Only one character is
			// consumed, and State.next moves past it.
			if ((options & mEscapeOption) != 0) {
				state.append(mTonicReplacement);
				return true;
			}
			else
				return false;
		}
	}

	private static class CharacterCode implements Replacer {

		static boolean isHexChar(char c) {
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
				return true;
			}
			return false;
		}

		static int hexValue(char c) {
			if (c >= '0' && c <= '9')
				return c - '0';
			if (c >= 'A' && c <= 'F')
				return c - 'A' + 10;
			if (c >= 'a' && c <= 'f')
				return c - 'a' + 10;
			return -1;
		}
		
		@Override
		public boolean replace(int options, char classicChar, State state) {
			// Character code replacement is enabled by option bit 0x40:
			if ((options & 0x40) == 0)
				return false;

			String value = state.getValue();
			int pos = state.getPosition() + 1;
			int len = value.length();

			if (!isCharacterCode(value, pos, len))
				return false;

			// Try a four digit code first, then a two digit code:
			boolean result = tryCodeLength(5, pos + 1, len, state);
			if (!result) {
				result = tryCodeLength(3, pos + 1, len, state);
			}

			return result;

		}

		private boolean isCharacterCode(String value, int pos, int len) {
			// At least one character must follow the 'a' for either code length to fit.
			if (pos + 1 >= len)
				return false;

			char ch = value.charAt(pos);
			if (ch != 'a' && ch != 'A')
				return false;

			return true;
		}

		public boolean tryCodeLength(int length, int pos, int valueLen, State state) {
			if (pos + length > valueLen)
				return false;

			String value = state.getValue();
			int result = 0;

			for (int i = 0; i < length - 1; i++) {
				char ch = value.charAt(pos + i);

				if (isHexChar(ch)) {
					// Digits are shifted in from most to least significant: with length 5 the
					// first digit is shifted by 12 bits and the last by 0.
					result += (hexValue(ch) << (4 * (length - 2 - i)));
				}
				else
					return false;
			}

			char ch = value.charAt(pos + length - 1);
			if (ch != '>')
				return false;

			state.append((char) result);
			// This skips to the closing '>'; the loop's next() then moves past it. For "<a00E4>"
			// that is 6 plus 1, covering all 7 characters.
			state.skip(length + 1);

			return true;
		}

	}

	private static final NoopReplacer NOOP = new NoopReplacer();
	private static final ControlCharacter CARET_REPLACER = new ControlCharacter(1,
			'\u00A0');
	private static final ControlCharacter UNDERSCORE_REPLACER = new ControlCharacter(
			2, (char) 0x00AD);
	private static final ControlCharacter SEMICOLON_REPLACER = new ControlCharacter(
			4, (char) 0x9);
	private static final CharacterCode CHARACTER_CODE_REPLACER = new CharacterCode();

	private static Replacer getReplacer(char ch) {
		switch (ch) {
			case '^':
				return CARET_REPLACER;
			case '_':
				return UNDERSCORE_REPLACER;
			case ';':
				return SEMICOLON_REPLACER;
			case '<':
				return CHARACTER_CODE_REPLACER;
			default:
				return NOOP;
		}
	}

	private static class State {
		private final String mValue;
		private int mPosition;
		private StringBuilder mResult;

		State(String value) {
			mValue = value;
		}

		/**
		 * Exclusive method for {@link Replacer#replace(int, char, State)} to skip characters after
		 * replacement. This prevents reusing of characters.
		 * 
		 * @param len The number of characters to skip.
		 */
		public void skip(int len) {
			mPosition += len;
		}

		int getPosition() {
			return mPosition;
		}

		String getValue() {
			return mValue;
		}

		/**
		 * @return True if characters to read.
		 */
		boolean hasNext() {
			if (mPosition < mValue.length())
				return true;
			else
				return false;
		}

		/**
		 * Advances to the next character.
		 */
		void next() {
			mPosition++;
		}

		void replace(int options) {
			char ch = mValue.charAt(mPosition);
			if (!getReplacer(ch).replace(options, ch, this)) {
				if (mResult != null)
					mResult.append(ch);
			}
		}

		/**
		 * Only to be used in Replacer
		 * 
		 * @param replaceChar The character to append.
		 */
		void append(char replaceChar) {
			if (mResult == null) {
				mResult = new StringBuilder();
				// The builder is created only on the first replacement and starts with the
				// untouched prefix, so a string without replacements is returned as the same
				// instance.
				mResult.append(mValue.substring(0, mPosition));
			}
			mResult.append(replaceChar);
		}

		/**
		 * @return The result. If no replacement took effect, return the original string.
		 */
		String getResult() {
			return (mResult == null) ? mValue : mResult.toString();
		}
	}

	public static String replace(EscapeOptions options, String value) {
		return replace(options.getValue(), value);
	}

	public static String replace(int options, String value) {
		// Option 0 means no replacement:
		if (options == 0)
			return value;

		// Create a state object:
		State s = new State(value);

		// Process to end:
		while (s.hasNext()) {
			s.replace(options);
			s.next();
		}

		return s.getResult();
	}

}
