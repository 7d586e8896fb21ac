/*
 * Serializes lexer tokens back into PostScript-style text on a DataOutput. The one piece of state,
 * isPendingSpace, records whether the last token needs a separator, so a space is emitted only
 * before names, numbers and charstrings that follow such a token. Brackets and braces clear the
 * flag because they delimit themselves.
 */
package de.dorrevia.fontbox.type1;

import org.apache.fontbox.cff.DataOutput;

import java.io.IOException;
import java.util.Collection;

public final class TokenWriter {

	private final DataOutput mOut;

	public TokenWriter(DataOutput out) {
		this.mOut = out;
	}

	/**
	 * Set after names, literals, numbers and charstrings; cleared by any bracket or brace, and by
	 * each space that is written.
	 */
	private boolean isPendingSpace = false;

	public void writeAll(Collection<Token> tokens) throws IOException {
		for (Token token : tokens) {
			writeToken(token);
		}
	}

	public void writeToken(Token token) throws IOException {
		Token.Kind kind = token.getKind();
		switch (kind) {
		case NONE:
			break;
		case STRING:
			writeString(token.getText());
			break;
		case NAME:
			flushPendingSpaces();
			mOut.print(token.getText());
			isPendingSpace = true;
			break;
		// A literal writes no leading space, because its slash already separates it from the
		// preceding token.
		case LITERAL:
			mOut.write('/');
			mOut.print(token.getText());
			isPendingSpace = true;
			break;
		case REAL:
		case INTEGER:
			flushPendingSpaces();
			mOut.print(token.getText());
			isPendingSpace = true;
			break;
		case START_ARRAY:
			mOut.write('[');
			isPendingSpace = false;
			break;
		case END_ARRAY:
			mOut.write(']');
			isPendingSpace = false;
			break;
		case START_PROC:
			mOut.write('{');
			isPendingSpace = false;
			break;
		case END_PROC:
			mOut.write('}');
			isPendingSpace = false;
			break;
		case CHARSTRING:
			flushPendingSpaces();
			writeCharString(token.getData());
			isPendingSpace = true;
			break;
		default:
			throw new IllegalArgumentException("Unknown kind of token: " + kind);
		}
	}

	private void flushPendingSpaces() throws IOException {
		if (isPendingSpace) {
			mOut.write(' ');
			isPendingSpace = false;
		}
	}

	private void writeString(String string) throws IOException {
		mOut.write('(');
		for (int i = 0; i < string.length(); ++i) {
			char c = string.charAt(i);
			switch (c) {
			case '\n':
				mOut.print("\\n");
				break;
			case '\r':
				// \r is silently removed
				break;
			case '\t':
				mOut.print("\\t");
				break;
			case '\b':
				mOut.print("\\b");
				break;
			case '\f':
				mOut.print("\\f");
				break;
			case '(':
				mOut.print("\\(");
				break;
			case ')':
				mOut.print("\\)");
				break;
			case '\\':
				mOut.print("\\\\");
				break;
			default:
				if ((c >= 32) && (c <= 126)) {
					mOut.write(c);
					break;
				}
				// Characters outside printable ASCII become a three-digit octal escape.
				String octal = formatCharOctal(c);
				mOut.print(octal);
			}
		}
		mOut.write(')');
	}

	/**
	 * Only the low nine bits are encoded; e.g. char 200 gives digits 3, 1, 0 and "\310".
	 */
	private static String formatCharOctal(char c) {
		char digit2 = (char)('0' + ((c >> 6) & 0x7));
		char digit1 = (char)('0' + ((c >> 3) & 0x7));
		char digit0 = (char)('0' + (c & 0x7));
		return "\\" + digit2 + digit1 + digit0;
	}

	/**
	 * The charstring bytes are written raw, directly after the RD marker and its space.
	 */
	private void writeCharString(byte[] data) throws IOException {
		mOut.print("RD ");
		mOut.write(data);
	}
}
