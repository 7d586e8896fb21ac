/*
 * Splits a filter string into tokens one at a time, reading from a cursor that holds a single
 * current character. Each nextToken call skips whitespace, records where the token starts, and
 * reads an identifier, keyword, field name, number, quoted string or symbol. Callers call
 * nextToken and then read getToken, getTokenValue and the positions. Those values are overwritten
 * on the next call. Keywords and field names match case-insensitively, and once the text is used
 * up every further call returns EOL.
 */
package de.dorrevia.mtext.api;

import java.math.BigDecimal;

/**
 * Zerlegt eine Zeichenkette in eine Folge von Filter-Tokens.
 */
class FilterScanner {

	static final String OR = "or";

	static final String AND = "and";

	static final String IS = "is";

	static final String LIKE = "like";

	static final String NOT = "not";

	static final String IN = "in";

	static final String EX = "ex";

	static final String TRUE = "true";

	static final String FALSE = "false";

	static final String OLDER = "older";

	static final String THAN = "than";

	static final String NULL = "null";

	private final String mText;

	/**
	 * Set once the cursor tries to move past the last character and never cleared, so all later
	 * tokens are EOL.
	 */
	private boolean mIsEol = false;

	/**
	 * Index of mCurChar in mText; it stops at the last index instead of moving past it.
	 */
	private int mNextPosition;

	/**
	 * Holds 0 once the end has been reached.
	 */
	private char mCurChar;

	private Token mToken;

	/**
	 * Null for punctuation tokens; otherwise the string, BigDecimal, Boolean, FilterField or
	 * FilterComparison that was read.
	 */
	private Object mTokenValue;

	private int mTokenPosition;

	private Token mPreviousToken;

	private int mPreviousTokenPosition;

	/**
	 * The first character is read at once, so text must hold at least one character; charAt(0)
	 * throws StringIndexOutOfBoundsException on an empty string.
	 */
	public FilterScanner(String text) {
		mText = text;

		mNextPosition = 0;
		mCurChar = text.charAt(mNextPosition);
	}

	/**
	 * Whitespace is skipped before the start is saved, so the position points at the token's first
	 * character; in "  ab" the token starts at 2.
	 */
	public Token nextToken() {
		skipSpaces();

		// Shifts the current token and its position into the previous slots before the next one is
		// read.
		mPreviousToken = mToken;
		mPreviousTokenPosition = mTokenPosition;
		mTokenPosition = mNextPosition;
		mToken = _nextToken();
		return mToken;
	}

	private Token _nextToken() {
		skipSpaces();

		// Cleared first so that tokens without a payload report null rather than the previous
		// token's value.
		mTokenValue = null;

		if (mIsEol) {
			return Token.EOL;
		}

		char curChar = getChar();

		if (Character.isLetter(curChar)) {
			// Identifier oder Schlüsselwort
			StringBuilder sb = new StringBuilder();

			sb.append(curChar);
			// After the first letter, identifiers may contain letters, digits, '_' and '.', so
			// "a.b_1" is read as one identifier.
			for (curChar = nextChar(); !mIsEol
					&& (Character.isLetterOrDigit(curChar) || curChar == '_' || curChar == '.'); curChar = nextChar()) {
				sb.append(getChar());
			}

			String ident = sb.toString();

			// Keywords other than true and false keep this identifier string as their value.
			mTokenValue = ident;

			// Keywords are checked before field names, so "AND" yields AND even if a field had
			// that name.
			if (TRUE.equalsIgnoreCase(ident)) {
				mTokenValue = Boolean.TRUE;
				return Token.TRUE;
			} else if (FALSE.equalsIgnoreCase(ident)) {
				mTokenValue = Boolean.FALSE;
				return Token.FALSE;
			} else if (IS.equalsIgnoreCase(ident)) {
				return Token.IS;
			} else if (IN.equalsIgnoreCase(ident)) {
				return Token.IN;
			} else if (EX.equalsIgnoreCase(ident)) {
				return Token.EX;
			} else if (LIKE.equalsIgnoreCase(ident)) {
				return Token.LIKE;
			} else if (NOT.equalsIgnoreCase(ident)) {
				return Token.NOT;
			} else if (AND.equalsIgnoreCase(ident)) {
				return Token.AND;
			} else if (OR.equalsIgnoreCase(ident)) {
				return Token.OR;
			} else if (OLDER.equalsIgnoreCase(ident)) {
				return Token.OLDER;
			} else if (THAN.equalsIgnoreCase(ident)) {
				return Token.THAN;
			} else if (NULL.equalsIgnoreCase(ident)) {
				return Token.NULL;
			}

			// A field whose name matches but whose type is none of the five below falls through,
			// and the search goes on.
			FilterField[] filterFields = FilterField.toFilterFields();
			for (int i = 0, sizei = filterFields.length; i < sizei; ++i) {
				FilterField filterField = filterFields[i];

				String fieldName = filterField.getFieldName();
				if (fieldName.equalsIgnoreCase(ident)) {
					mTokenValue = filterField;

					FilterFieldType type = filterField.getType();
					if (FilterFieldType.BOOLEAN_FIELD.equals(type)) {
						return Token.FIELD_BOOLEAN;
					} else if (FilterFieldType.DATE_FIELD.equals(type)) {
						return Token.FIELD_DATE;
					} else if (FilterFieldType.STRING_FIELD.equals(type)) {
						return Token.FIELD_STRING;
					} else if (FilterFieldType.DOCUMENT_TYPE.equals(type)) {
						return Token.FIELD_DOCUMENT_TYPE;
					} else if (FilterFieldType.DOCUMENT_IDENT.equals(type)) {
						return Token.FIELD_DOCUMENT_IDENT;
					}
				}
			}

			// Kein Schlüsselwort, muss ein Property-Name sein
			mTokenValue = ident;
			// Resets the value because a field match with an unlisted type may have left a
			// FilterField there.
			return Token.PROPERTY;
		} else if (Character.isDigit(curChar) || ('-' == curChar)) {
			// Number
			StringBuilder sb = new StringBuilder();

			// A leading '-' starts a number, so a lone "-" reaches BigDecimal("-"), which throws
			// and yields ERROR.
			sb.append(curChar);
			for (curChar = nextChar(); !mIsEol && Character.isDigit(curChar); curChar = nextChar()) {
				sb.append(curChar);
			}

			boolean decimal = false;

			if (!mIsEol && ('.' == curChar)) {
				sb.append('.');
				decimal = true;
				for (curChar = nextChar(); !mIsEol && Character.isDigit(curChar); curChar = nextChar()) {
					sb.append(curChar);
				}
			}

			// Only an optional '-' sign may follow the 'e'. "12.5e-3" parses to 0.0125, while "1e"
			// with no digits fails to parse and gives ERROR.
			if (!mIsEol && (('e' == curChar) || ('E' == curChar))) {
				sb.append('e');
				curChar = nextChar();

				if ('-' == curChar) {
					sb.append('-');
					decimal = true;
					curChar = nextChar();
				}

				for (curChar = getChar(); !mIsEol && Character.isDigit(curChar); curChar = nextChar()) {
					sb.append(curChar);
				}
			}

			// Any NumberFormatException becomes an ERROR token with a null value.
			try {
				String string = sb.toString();
				if (decimal) {
					mTokenValue = new BigDecimal(string);
				} else {
					mTokenValue = new BigDecimal(string);
				}
				return Token.NUMBER;
			} catch (NumberFormatException e) {
				return Token.ERROR;
			}
		} else if ('"' == curChar) {
			StringBuilder sb = new StringBuilder();

			// Inside a string a doubled quote stands for one quote, so "a""b" yields a"b; a single
			// quote closes the string.
			boolean closed = false;
			curChar = nextChar();
			// Two quotes not followed by a third give the empty string; the extra nextChar steps
			// past the closing quote.
			if ('"' == curChar && (mNextPosition + 1 >= mText.length() || '"' != mText.charAt(mNextPosition + 1))) { // Leerer String ""
				nextChar();
				closed = true;
			} else {
				while (!mIsEol) {
					if ('"' == curChar) {
						// Reads one character ahead to tell an escaped quote from the closing one;
						// after a closing quote the cursor is already past it.
						curChar = nextChar();
						if ('"' != curChar) {
							closed = true;
							break;
						} else {
							sb.append('"');
						}
					} else {
						sb.append(curChar);
					}
					curChar = nextChar();
				}
			}

			// Reaching the end of the text without a closing quote returns ERROR.
			if (!closed) {
				return Token.ERROR;
			}

			mTokenValue = sb.toString();
			return Token.STRING;
		}

		// Symbole.
		char nextChar = nextChar();
		// The cursor already moved past the symbol, so one-character tokens are consumed;
		// two-character ones call nextChar once more.
		switch (curChar) {
		case '<':
			// <
			// <=
			if (!mIsEol && '=' == nextChar) {
				nextChar();
				mTokenValue = FilterComparison.LESS_OR_EQUAL;
				return Token.LESS_OR_EQUAL;
			}
			mTokenValue = FilterComparison.LESS;
			return Token.LESS;
		case '>':
			// >
			// >=
			if (!mIsEol && '=' == nextChar) {
				nextChar();
				mTokenValue = FilterComparison.GREATER_OR_EQUAL;
				return Token.GREATER_OR_EQUAL;
			}
			mTokenValue = FilterComparison.GREATER;
			return Token.GREATER;
		case '!':
			// A '!' not followed by '=' breaks out and ends as a lexical error.
			if (!mIsEol && ('=' == nextChar)) {
				nextChar();
				mTokenValue = FilterComparison.NOT_EQUAL;
				return Token.NOT_EQUAL;
			}
			break;
		case ',':
			return Token.COMMA;
		case ':':
			return Token.COLON;
		case '[':
			return Token.LSQPAR;
		case ']':
			return Token.RSQPAR;
		case '_':
			return Token.UNDERSCORE;
		case '(':
			return Token.LPAR;
		case ')':
			return Token.RPAR;
		case '=':
			mTokenValue = FilterComparison.EQUAL;
			return Token.EQUAL;
		case '-':
			return Token.DASH;
		}

		// The unknown character is already consumed, so a following call continues after it.
		mTokenValue = "Lexical error!";
		return Token.ERROR;
	}

	private void skipSpaces() {
		// Uses Character.isWhitespace, so tabs and line breaks are skipped as well as spaces.
		while (!mIsEol && Character.isWhitespace(mCurChar)) {
			nextChar();
		}
	}

	/**
	 * For "ab" the current character goes 'a', then 'b', then 0 with the end flag set, while the
	 * index stays 1.
	 */
	private char nextChar() {
		if (mNextPosition + 1 >= mText.length()) {
			mIsEol = true;
			mCurChar = 0;
		} else {
			mNextPosition++;
			mCurChar = mText.charAt(mNextPosition);
		}
		return getChar();
	}

	private char getChar() {
		return mCurChar;
	}

	/**
	 * @return Liefert den Filter-String.
	 */
	public String getText() {
		return mText;
	}

	/**
	 * @return Liefert das letzte gelesene Token.
	 */
	public Token getToken() {
		return mToken;
	}

	/**
	 * @return Liefert den Wert des letzten gelesenen Tokens.
	 */
	public Object getTokenValue() {
		return mTokenValue;
	}

	/**
	 * @return Liefert die Start-Position (0-basiert) des gerade gelesenen Tokens im Eingabe-String.
	 */
	public int getTokenPosition() {
		// For EOL this is the last index, since the cursor never moves past it.
		return mTokenPosition;
	}

	/**
	 * @return Liefert das Token, das vor dem letzten gelesenen kam.
	 */
	public Token getPreviousToken() {
		return mPreviousToken;
	}

	/**
	 * @return Liefert die Start-Position (0-basiert) des vor dem gerade gelesenen Tokens im Eingabe-String.
	 */
	public int getPreviousTokenPosition() {
		return mPreviousTokenPosition;
	}

	/**
	 * @return Liefert true, wenn das Ende des Strings bereits erreicht ist.
	 */
	public boolean isEol() {
		// Becomes true while the last real token is still being read, so it can already be true
		// when that token is returned.
		return mIsEol;
	}
}
