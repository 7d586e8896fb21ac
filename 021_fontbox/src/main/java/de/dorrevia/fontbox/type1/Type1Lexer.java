package de.dorrevia.fontbox.type1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Splits the clear-text part of a Type 1 or CIDFont program into {@link Token}s. Comments and
 * white space are skipped. A charstring written as "n RD bytes" (or "n -| bytes") becomes one
 * CHARSTRING token that follows the INTEGER token n.
 */
public final class Type1Lexer {

	private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");
	private static final Pattern REAL = Pattern.compile("[+-]?([0-9]+\\.[0-9]*|\\.[0-9]+|[0-9]+)([eE][+-]?[0-9]+)?");
	private static final Pattern RADIX = Pattern.compile("[0-9]{1,2}#[0-9A-Za-z]+");

	private final byte[] mBuffer;
	private int mPos;
	private Token mAheadToken;

	public Type1Lexer(byte[] bytes) throws IOException {
		mBuffer = bytes;
		mAheadToken = readToken(null);
	}

	/**
	 * @return the next token, null at the end of the data
	 */
	public Token nextToken() throws IOException {
		Token token = mAheadToken;
		mAheadToken = readToken(token);
		return token;
	}

	/**
	 * @return the token that {@link #nextToken()} returns next, without consuming it
	 */
	public Token peekToken() {
		return mAheadToken;
	}

	private Token readToken(Token prevToken) throws IOException {
		while (mPos < mBuffer.length) {
			char c = (char) (mBuffer[mPos++] & 0xff);
			switch (c) {
			case '%':
				while ((mPos < mBuffer.length) && (mBuffer[mPos] != '\r') && (mBuffer[mPos] != '\n')) {
					++mPos;
				}
				break;
			case '(':
				return new Token(readString(), Token.STRING);
			case '[':
				return new Token("[", Token.START_ARRAY);
			case ']':
				return new Token("]", Token.END_ARRAY);
			case '{':
				return new Token("{", Token.START_PROC);
			case '}':
				return new Token("}", Token.END_PROC);
			case '/':
				return new Token(readRegular(), Token.LITERAL);
			case '<':
				if ((mPos < mBuffer.length) && (mBuffer[mPos] == '<')) {
					++mPos;
					return new Token("<<", Token.START_DICT);
				}
				return new Token(readHexString(), Token.STRING);
			case '>':
				if ((mPos < mBuffer.length) && (mBuffer[mPos] == '>')) {
					++mPos;
					return new Token(">>", Token.END_DICT);
				}
				throw new IOException("Unexpected '>' at offset " + (mPos - 1));
			default:
				if (isWhitespace(c)) {
					break;
				}
				--mPos;
				String text = readRegular();
				if (text.isEmpty()) {
					throw new IOException("Unexpected character '" + c + "' at offset " + mPos);
				}
				if (INTEGER.matcher(text).matches()) {
					return new Token(text, Token.INTEGER);
				}
				if (REAL.matcher(text).matches()) {
					return new Token(text, Token.REAL);
				}
				if (RADIX.matcher(text).matches()) {
					int hash = text.indexOf('#');
					try {
						int radix = Integer.parseInt(text.substring(0, hash));
						return new Token(Integer.toString(Integer.parseUnsignedInt(text.substring(hash + 1), radix)), Token.INTEGER);
					} catch (NumberFormatException e) {
						throw new IOException("Invalid radix number '" + text + "'", e);
					}
				}
				if ((text.equals("RD") || text.equals("-|")) && (prevToken != null) && (prevToken.getKind() == Token.INTEGER)) {
					return readCharString(prevToken.intValue());
				}
				return new Token(text, Token.NAME);
			}
		}
		return null;
	}

	private static boolean isWhitespace(char c) {
		return (c == ' ') || (c == '\t') || (c == '\r') || (c == '\n') || (c == '\f') || (c == 0);
	}

	private static boolean isDelimiter(char c) {
		return "()<>[]{}/%".indexOf(c) >= 0;
	}

	private String readRegular() {
		int start = mPos;
		while (mPos < mBuffer.length) {
			char c = (char) (mBuffer[mPos] & 0xff);
			if (isWhitespace(c) || isDelimiter(c)) {
				break;
			}
			++mPos;
		}
		return new String(mBuffer, start, mPos - start, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads a string up to its closing parenthesis; the opening one is already consumed. Balanced
	 * parentheses inside the string are kept.
	 */
	private String readString() throws IOException {
		StringBuilder sb = new StringBuilder();
		int openParens = 1;
		while (mPos < mBuffer.length) {
			char c = (char) (mBuffer[mPos++] & 0xff);
			if (c == '(') {
				++openParens;
			} else if (c == ')') {
				if (--openParens == 0) {
					return sb.toString();
				}
			} else if (c == '\\') {
				if (mPos >= mBuffer.length) {
					break;
				}
				c = (char) (mBuffer[mPos++] & 0xff);
				switch (c) {
				case 'n': sb.append('\n'); continue;
				case 'r': sb.append('\r'); continue;
				case 't': sb.append('\t'); continue;
				case 'b': sb.append('\b'); continue;
				case 'f': sb.append('\f'); continue;
				case '\r':
					// a backslash at the end of a line continues the string on the next line
					if ((mPos < mBuffer.length) && (mBuffer[mPos] == '\n')) {
						++mPos;
					}
					continue;
				case '\n':
					continue;
				default:
					if ((c >= '0') && (c <= '7')) {
						int value = c - '0';
						for (int i = 0; (i < 2) && (mPos < mBuffer.length) && (mBuffer[mPos] >= '0') && (mBuffer[mPos] <= '7'); ++i) {
							value = value * 8 + (mBuffer[mPos++] - '0');
						}
						c = (char) (value & 0xff);
					}
				}
			}
			sb.append(c);
		}
		throw new IOException("Unterminated string");
	}

	private String readHexString() throws IOException {
		StringBuilder sb = new StringBuilder();
		int high = -1;
		while (mPos < mBuffer.length) {
			char c = (char) (mBuffer[mPos++] & 0xff);
			if (c == '>') {
				if (high >= 0) {
					sb.append((char) (high << 4));
				}
				return sb.toString();
			}
			if (isWhitespace(c)) {
				continue;
			}
			int digit = Character.digit(c, 16);
			if (digit < 0) {
				throw new IOException("Invalid hex string character '" + c + "'");
			}
			if (high < 0) {
				high = digit;
			} else {
				sb.append((char) ((high << 4) | digit));
				high = -1;
			}
		}
		throw new IOException("Unterminated hex string");
	}

	/**
	 * The binary data starts after the single space that follows RD.
	 */
	private Token readCharString(int length) throws IOException {
		++mPos;
		if ((length < 0) || (mPos + length > mBuffer.length)) {
			throw new IOException("Charstring of " + length + " bytes exceeds the data");
		}
		byte[] data = new byte[length];
		System.arraycopy(mBuffer, mPos, data, 0, length);
		mPos += length;
		return new Token(data, Token.CHARSTRING);
	}
}
