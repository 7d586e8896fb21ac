package de.dorrevia.fontbox.type1;

/**
 * A lexical token of a Type 1 or CIDFont program, as produced by {@link Type1Lexer} and written
 * by {@link TokenWriter}.
 */
public final class Token {

	/**
	 * Kinds of tokens.
	 */
	public enum Kind {
		NONE, STRING, NAME, LITERAL, REAL, INTEGER, START_ARRAY, END_ARRAY, START_PROC, END_PROC,
		START_DICT, END_DICT, CHARSTRING
	}

	public static final Kind STRING = Kind.STRING;
	public static final Kind NAME = Kind.NAME;
	public static final Kind LITERAL = Kind.LITERAL;
	public static final Kind REAL = Kind.REAL;
	public static final Kind INTEGER = Kind.INTEGER;
	public static final Kind START_ARRAY = Kind.START_ARRAY;
	public static final Kind END_ARRAY = Kind.END_ARRAY;
	public static final Kind START_PROC = Kind.START_PROC;
	public static final Kind END_PROC = Kind.END_PROC;
	public static final Kind START_DICT = Kind.START_DICT;
	public static final Kind END_DICT = Kind.END_DICT;
	public static final Kind CHARSTRING = Kind.CHARSTRING;

	private final String text;
	private final byte[] data;
	private final Kind kind;

	public Token(String text, Kind kind) {
		this.text = text;
		this.data = null;
		this.kind = kind;
	}

	public Token(byte[] data, Kind kind) {
		this.text = null;
		this.data = data;
		this.kind = kind;
	}

	public String getText() {
		return text;
	}

	public Kind getKind() {
		return kind;
	}

	/**
	 * @return the binary data of a CHARSTRING token, null for other kinds
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Real numbers are truncated, so "3.7" gives 3.
	 */
	public int intValue() {
		return (int) Double.parseDouble(text);
	}

	public float floatValue() {
		return Float.parseFloat(text);
	}

	public boolean booleanValue() {
		return "true".equals(text);
	}

	@Override
	public String toString() {
		if (kind == Kind.CHARSTRING) {
			return "Token[kind=CHARSTRING, data=" + data.length + " bytes]";
		}
		return "Token[kind=" + kind + ", text=" + text + "]";
	}
}
