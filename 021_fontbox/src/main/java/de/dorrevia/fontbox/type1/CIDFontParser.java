/*
 * Turns a CIDFont byte image into a Type1Font. It first splits the image into an ASCII header and
 * a binary data block, then parses the header's PostScript-style dictionaries with a Type1Lexer,
 * and finally cuts decrypted subroutines and charstrings out of the data block. Header parsing
 * fills both the font object and private layout fields (map offsets, entry widths, counts, lenIV).
 * Those fields are validated against the data length and offset tables before parseData runs,
 * because the data readers index the block without further bounds checks. A parser instance keeps
 * per-parse state in its fields.
 */
package de.dorrevia.fontbox.type1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a CIDFont file (ASCII header followed by a binary data section) into a {@link Type1Font}.
 */
public final class CIDFontParser {

	private static final String MARKER_BEGIN_DATA = "%%BeginData";
	private static final String MARKER_END_DATA = "%%EndData";
	private static final String REGEX_BEGIN_BINARY_1 = "%%BeginData:\\s++(?<length1>[0-9]++)\\s++Binary\\s++Bytes";
	private static final String REGEX_BEGIN_BINARY_2 = "\\(Binary\\)\\s++(?<length2>[0-9]++)\\s++StartData ";
	/**
	 * Both header lines must follow each other, separated by one line break; the binary section
	 * begins directly after the space that follows StartData, and both named groups carry its byte
	 * length.
	 */
	private static final String REGEX_BEGIN_BINARY = REGEX_BEGIN_BINARY_1 + "\\R" + REGEX_BEGIN_BINARY_2;
	private static final Pattern PATTERN_BEGIN_BINARY = Pattern.compile(REGEX_BEGIN_BINARY);

	/**
	 * Initial key handed to decrypt for every subroutine and charstring; decrypt advances its own
	 * copy per byte.
	 */
	private static final int CHARSTRING_KEY = 4330;

	private Type1Lexer mLexer;
	private Type1Font mFont;
	private byte[] mASCIIPart;
	private byte[] mDataPart;
	private int mLenIV;
	private int mSubrMapOffset;
	private int mSDBytes;
	private int mSubrCount;
	/**
	 * The -1 defaults act as "not seen" markers, so a header lacking these entries fails the
	 * checks in parse.
	 */
	private int mCIDMapOffset = -1;
	private int mFDBytes = -1;
	private int mGDBytes = -1;
	private int mCIDCount = -1;

	/**
	 * The order is required: the header supplies the layout fields, the checks reject missing or
	 * inconsistent values, and only then does parseData slice the data block with those offsets.
	 */
	public Type1Font parse(byte[] data) throws IOException {
		extractParts(data);
		mFont = new Type1Font();
		parseASCII();
		checkFieldValue("CIDMapOffset", mCIDMapOffset >= 0);
		checkFieldValue("FDBytes", mFDBytes > 0);
		checkFieldValue("GDBytes", mGDBytes > 0);
		checkFieldValue("CIDCount", mCIDCount > 0);
		checkFieldValue("lenIV", mLenIV > 0);
		checkFieldValue("SubrMapOffset", mSubrMapOffset >= 0);
		// SDBytes may be zero only when there are no subroutines, since the subroutine map is then
		// never read.
		checkFieldValue("SDBytes", mSDBytes > 0 || mSubrCount == 0);
		checkFieldValue("mSubrCount", mSubrCount >= 0);
		checkDataLayout();
		parseData();
		return mFont;
	}

	private static void checkFieldValue(String fieldName, boolean isFieldPresent) throws IOException {
		if (!isFieldPresent) {
			throw new IOException("Missing or invalid CIDFont entry '" + fieldName + "'.");
		}
	}

	private void checkDataLayout() throws IOException {
		// Each map has count + 1 entries, the last one marking the end of the final item; e.g.
		// SubrMapOffset 10, SubrCount 3, SDBytes 2 gives an end of 10 + 4 * 2 = 18. Long
		// arithmetic keeps large header values from overflowing before the comparison.
		final long subrMapEnd = mSubrMapOffset + (mSubrCount + 1L) * mSDBytes;
		checkFieldValue("SubrMapOffset", (mSubrCount == 0) || (subrMapEnd <= mDataPart.length));
		final long cidMapEnd = mCIDMapOffset + (mCIDCount + 1L) * ((long) mFDBytes + mGDBytes);
		checkFieldValue("CIDMapOffset", cidMapEnd <= mDataPart.length);
		if (mSubrCount > 0) {
			checkDataOffsets("SubrMapOffset", mSubrMapOffset, mSubrCount, mSDBytes, mSDBytes);
		}
		// Each CID map entry is an FDBytes-wide font index followed by a GDBytes-wide data offset,
		// so reading starts FDBytes in and steps by the whole entry width; with FDBytes 1 and
		// GDBytes 2, offsets are read at CIDMapOffset + 1, + 4, + 7, ...
		checkDataOffsets("CIDMapOffset", mCIDMapOffset + mFDBytes, mCIDCount, mFDBytes + mGDBytes, mGDBytes);
	}

	/**
	 * Reads count + 1 big-endian offsets and requires each to lie within the data block and none
	 * to be smaller than its predecessor. This guarantees that every copyOfRange(offset[i],
	 * offset[i + 1]) in the data readers gets a valid, non-negative range.
	 */
	private void checkDataOffsets(String fieldName, int start, int count, int stride, int width) throws IOException {
		int previous = 0;
		for (int i = 0; i <= count; ++i) {
			final int offset = getBigEndian(mDataPart, start + i * stride, width);
			checkFieldValue(fieldName, (offset >= 0) && (offset <= mDataPart.length) && ((i == 0) || (offset >= previous)));
			previous = offset;
		}
	}

	private void extractParts(byte[] data) throws IOException {
		// Searching buffer as String (for index of) while extracting data
		// from buffer as bytes is easier, deterministic and
		// safer for different encodings than using both indices (from
		// String and Buffer).
		String str = new String(data, StandardCharsets.US_ASCII);
		// Get index of (first) "%%BeginData"
		final int indexBeginData = str.indexOf(MARKER_BEGIN_DATA);
		// Get index of (first) "%%EndData"
		final int indexEndData = str.indexOf(MARKER_END_DATA);
		if ((indexBeginData < 0) || (indexEndData < 0)) {
			throw new IOException("Cannot extract ASCII and data part of the CIDFont.");
		}
		// US-ASCII decoding yields one char per byte, so string indices are byte offsets into data
		// and can be used for copying directly.
		mASCIIPart = Arrays.copyOfRange(data, 0, indexBeginData);
		// Preconditions fulfilled - specific extraction of CIDFont data (lengths)
		final Matcher matcher = PATTERN_BEGIN_BINARY.matcher(str);
		// Searching starts at the first %%BeginData; the match must also begin exactly there, and
		// both lengths must agree and end exactly at %%EndData. Example: a match ending at 120
		// with length 500 requires %%EndData at 620, and bytes 120..619 become the data block.
		if (matcher.find(indexBeginData)) {
			final int length1 = Integer.parseInt(matcher.group("length1"));
			final int length2 = Integer.parseInt(matcher.group("length2"));
			if ((matcher.start() != indexBeginData) ||
				(length1 != length2) ||
				(matcher.end() + length1 != indexEndData)) {
				throw new IOException("Binary data cannot be exactly localized.");
			}
			mDataPart = Arrays.copyOfRange(data, matcher.end(), indexEndData);
			return;
		}
		throw new IOException("Cannot extract BINARY data part of the CIDFont.");
	}

	private void parseASCII() throws IOException {
		if ((mASCIIPart.length < 2) || ((mASCIIPart[0] != '%') && (mASCIIPart[1] != '!'))) {
			throw new IOException("Invalid start of ASCII part.");
		}
		mLexer = new Type1Lexer(mASCIIPart);
		// Need to parse specific to CIDFonts formatted dictionaries
		// (not using default parsing methods)
		read(Token.LITERAL, "CIDInit");
		read(Token.LITERAL, "ProcSet");
		read(Token.NAME, "findresource");
		read(Token.NAME, "begin");

		// Read CIDFont dictionary entries
		final int count = read(Token.INTEGER).intValue();
		read(Token.NAME, "dict");
		read(Token.NAME, "begin");
		// The declared entry count bounds the loop, and it also stops early once the lexer has no
		// more tokens.
		for (int i = 0; (i < count) && (mLexer.peekToken() != null); ++i) {
			String key = read(Token.LITERAL).getText();
			// Dictionary entries of types or sub-dictionaries differing from base structure
			if (key.equals("CIDSystemInfo")) {
				readSimpleDict();
				continue;
			}
			if (key.equals("FontInfo")) {
				parseFontInfo(readSimpleDict());
				continue;
			}
			if (key.equals("FDArray")) {
				parseFDArray();
				continue;
			}
			// Dictionary entries common for "CIDFontInfo:" dictionary
			List<Token> value = readDictValue();
			switch (key) {
				case "FontBBox":
					mFont.fontBBox = arrayToNumbers(value);
					break;
				case "CIDMapOffset":
					mCIDMapOffset = value.get(0).intValue();
					break;
				case "FDBytes":
					mFDBytes = value.get(0).intValue();
					break;
				case "GDBytes":
					mGDBytes = value.get(0).intValue();
					break;
				case "CIDCount":
					mCIDCount = value.get(0).intValue();
					break;
				default:
			}
		}
	}

	private void parseFDArray() throws IOException {
		int lengthFDArray = read(Token.INTEGER).intValue();
		read(Token.NAME, "array");
		// For the time being only 1-element FDArrays are supported
		if (lengthFDArray != 1) {
			throw new IOException("Only FDArray of length 1 is currently supported in CIDFonts.");
		}
		read(Token.NAME, "dup");
		read(Token.INTEGER, "0");
		int lengthDict = read(Token.INTEGER).intValue();
		read(Token.NAME, "dict");
		read(Token.NAME, "begin");
		for (int i = 0; i < lengthDict; ++i) {
			// A dictionary may declare more entries than it holds; reaching currentdict ends the
			// loop so the closing sequence below can be read.
			if ((mLexer.peekToken().getKind() == Token.NAME) && mLexer.peekToken().getText().equals("currentdict")) {
				break;
			}
			String key = read(Token.LITERAL).getText();
			if (key.equals("Private")) {
				parsePrivateDictionary(readSimpleDict());
				continue;
			}
			// Dictionary entries common for all "FDDict:" dictionaries
			List<Token> value = readDictValue();
			switch (key) {
				case "FontName":
					mFont.fontName = value.get(0).getText();
					break;
				case "PaintType":
					mFont.paintType = value.get(0).intValue();
					break;
				case "FontType":
					mFont.fontType = value.get(0).intValue();
					break;
				case "FontMatrix":
					mFont.fontMatrix = arrayToNumbers(value);
					break;
				default:
			}
		}
		// Expects the FDArray element to close as "currentdict end put", followed by a definition
		// terminator for the array.
		read(Token.NAME, "currentdict");
		read(Token.NAME, "end");
		read(Token.NAME, "put");
		readDef();
	}

	private void parsePrivateDictionary(Map<String, List<Token>> privateDictionary) throws IOException {
		for(Map.Entry<String, List<Token>> entry: privateDictionary.entrySet()) {
			final String key = entry.getKey();
			final List<Token> value = entry.getValue();
			// Common entries for "FDDict:" "Private:" dictionaries
			if (key.equals("BlueValues")) {
				mFont.blueValues = arrayToNumbers(value);
				continue;
			}
			if (key.equals("OtherBlues")) {
				mFont.otherBlues = arrayToNumbers(value);
				continue;
			}
			if (key.equals("FamilyBlues")) {
				mFont.familyBlues = arrayToNumbers(value);
				continue;
			}
			if (key.equals("FamilyOtherBlues")) {
				mFont.familyOtherBlues = arrayToNumbers(value);
				continue;
			}
			if (key.equals("BlueScale")) {
				mFont.blueScale = value.get(0).floatValue();
				continue;
			}
			if (key.equals("BlueShift")) {
				mFont.blueShift = value.get(0).intValue();
				continue;
			}
			if (key.equals("BlueFuzz")) {
				mFont.blueFuzz = value.get(0).intValue();
				continue;
			}
			if (key.equals("StdHW")) {
				mFont.stdHW = arrayToNumbers(value);
				continue;
			}
			if (key.equals("StdVW")) {
				mFont.stdVW = arrayToNumbers(value);
				continue;
			}
			if (key.equals("StemSnapH")) {
				mFont.stemSnapH = arrayToNumbers(value);
				continue;
			}
			if (key.equals("StemSnapV")) {
				mFont.stemSnapV = arrayToNumbers(value);
				continue;
			}
			if (key.equals("ForceBold")) {
				mFont.forceBold = value.get(0).booleanValue();
				continue;
			}
			if (key.equals("LanguageGroup")) {
				mFont.languageGroup = value.get(0).intValue();
				continue;
			}
			// The layout values below are kept in parser fields rather than on the font, because
			// they drive checkDataLayout and the data readers.
			if (key.equals("lenIV")) {
				mLenIV = value.get(0).intValue();
				continue;
			}
			if (key.equals("SubrMapOffset")) {
				mSubrMapOffset = value.get(0).intValue();
				continue;
			}
			if (key.equals("SDBytes")) {
				mSDBytes = value.get(0).intValue();
				continue;
			}
			if (key.equals("SubrCount")) {
				mSubrCount = value.get(0).intValue();
			}
		}
	}

	/**
	 * Drops the first and last tokens as the array brackets and converts the rest; e.g. tokens "[
	 * 1 2.5 ]" yield [1, 2.5f]. Any non-numeric token inside, including a nested bracket, raises
	 * an IOException.
	 */
	private static List<Number> arrayToNumbers(List<Token> value) throws IOException {
		List<Number> result = new ArrayList<>();
		// "value" is bracketed by array start/end marker
		int maxIndex = value.size() - 1;
		for (int i = 1; i < maxIndex; ++i) {
			Token token = value.get(i);
			if (token.getKind() == Token.REAL) {
				result.add(token.floatValue());
				continue;
			}
			if (token.getKind() == Token.INTEGER) {
				result.add(token.intValue());
			} else {
				throw new IOException("Expected INTEGER or REAL but got " + token.getKind());
			}
		}
		return result;
	}

	private void parseFontInfo(Map<String, List<Token>> fontInfo) {
		for(Map.Entry<String, List<Token>> entry: fontInfo.entrySet()) {
			final String key = entry.getKey();
			final List<Token> value = entry.getValue();
			if (key.equals("version")) {
				mFont.version = value.get(0).getText();
			} else if (key.equals("Notice")) {
				mFont.notice = value.get(0).getText();
			} else if (key.equals("FullName")) {
				mFont.fullName = value.get(0).getText();
			} else if (key.equals("FamilyName")) {
				mFont.familyName = value.get(0).getText();
			} else if (key.equals("Weight")) {
				mFont.weight = value.get(0).getText();
			} else if (key.equals("ItalicAngle")) {
				mFont.italicAngle = value.get(0).floatValue();
			} else if (key.equals("isFixedPitch")) {
				mFont.isFixedPitch = value.get(0).booleanValue();
			} else if (key.equals("UnderlinePosition")) {
				mFont.underlinePosition = value.get(0).floatValue();
			} else if (key.equals("UnderlineThickness")) {
				mFont.underlineThickness = value.get(0).floatValue();
			}
		}
	}

	/**
	 * Reads "n dict [dup] begin ... end [readonly] def", mapping each literal key to its raw value
	 * tokens. A later duplicate key overwrites the earlier one in the map.
	 */
	private Map<String, List<Token>> readSimpleDict() throws IOException {
		Map<String, List<Token>> map = new HashMap<>();
		int count = read(Token.INTEGER).intValue();
		read(Token.NAME, "dict");
		readMaybe(Token.NAME, "dup");
		read(Token.NAME, "begin");
		for (int i = 0; i < count; ++i) {
			// some fonts don't have proper font dicts
			if ((mLexer.peekToken().getKind() == Token.NAME) && mLexer.peekToken().getText().equals("end")) {
				break;
			}
			String key = read(Token.LITERAL).getText();
			List<Token> value = readDictValue();
			map.put(key, value);
		}
		read(Token.NAME, "end");
		readMaybe(Token.NAME, "readonly");
		read(Token.NAME, "def");
		return map;
	}

	private List<Token> readDictValue() throws IOException {
		List<Token> value = readValue();
		readDef();
		return value;
	}

	/**
	 * Returns the tokens of one value: a single token, a whole bracketed array, or a procedure
	 * with its body. The systemdict pattern that may follow is replaced by the value found inside
	 * it.
	 */
	private List<Token> readValue() throws IOException {
		List<Token> value = new ArrayList<>();
		Token token = mLexer.nextToken();
		value.add(token);
		if (token.getKind() == Token.START_ARRAY) {
			// value = '[ 1 2 3 4 ]'
			int openArrayCounter = 1;
			// A nesting counter is raised when a START_ARRAY is peeked and lowered only on
			// END_ARRAY tokens. For "[ [ 1 ] 2 ]" the counter goes 1, 2, 1, 0, and the loop stops
			// at the outer bracket.
			do {
				if (mLexer.peekToken().getKind() == Token.START_ARRAY) {
					++openArrayCounter;
				}
				token = mLexer.nextToken();
				value.add(token);
			} while((token.getKind() != Token.END_ARRAY) ||
				(--openArrayCounter != 0));
		} else if (token.getKind() == Token.START_PROC) {
			// value = '{ ... }'
			value.addAll(readProc());
		}
		// value = 'systemdict /internaldict known {...} {...}'
		// common structure/test found in different Private dictionaries
		if (mLexer.peekToken().getText().equals("systemdict")) {
			read(Token.NAME, "systemdict");
			read(Token.LITERAL, "internaldict");
			read(Token.NAME, "known");

			// proc1
			read(Token.START_PROC);
			readProc();

			// proc2
			read(Token.START_PROC);
			readProc();

			read(Token.NAME, "ifelse");

			// for now assume proc1 to be true
			read(Token.START_PROC);
			read(Token.NAME, "pop");
			// The value read so far is discarded, and the value inside the third procedure, after
			// its pop, becomes the result.
			value.clear();
			value.addAll(readValue());
			read(Token.END_PROC);

			read(Token.NAME, "if");
		}
		return value;
	}

	/**
	 * Called after the opening brace has been consumed; collects tokens up to the matching
	 * END_PROC using the same nesting count as arrays. A trailing executeonly is appended when
	 * present.
	 */
	private List<Token> readProc() throws IOException {
		List<Token> value = new ArrayList<>();
		Token token;
		{
			int openProcCounter = 1;
			do {
				if (mLexer.peekToken().getKind() == Token.START_PROC) {
					++openProcCounter;
				}
				token = mLexer.nextToken();
				value.add(token);
			} while ((token.getKind() != Token.END_PROC) ||
				(--openProcCounter != 0));
		}
		token = readMaybe(Token.NAME, "executeonly");
		if (token != null)
			value.add(token);
		return value;
	}

	/**
	 * Accepts an optional readonly followed by ND, |-, def, or noaccess def; any other name raises
	 * an IOException.
	 */
	private void readDef() throws IOException {
		readMaybe(Token.NAME, "readonly");
		Token token = read(Token.NAME);
		if (token.getText().equals("ND") || token.getText().equals("|-")) {
			return;
		}
		if (token.getText().equals("noaccess")) {
			token = read(Token.NAME);
		}
		if (token.getText().equals("def")) {
			return;
		}
		throw new IOException("Found " + token + " but expected ND");
	}

	private Token read(Token.Kind kind) throws IOException {
		Token token = mLexer.nextToken();
		if (token.getKind() != kind) {
			throw new IOException("Found " + token + " but expected " + kind);
		}
		return token;
	}

	private void read(Token.Kind kind, String name) throws IOException {
		Token token = read(kind);
		if (!token.getText().equals(name)) {
			throw new IOException("Found " + token + " but expected " + name);
		}
	}

	/**
	 * Only peeks unless the next token matches both kind and text, so a mismatch leaves the lexer
	 * position unchanged and returns null.
	 */
	private Token readMaybe(Token.Kind kind, String name) throws IOException {
		Token token = mLexer.peekToken();
		if ((token.getKind() == kind) && token.getText().equals(name)) {
			return mLexer.nextToken();
		}
		return null;
	}

	private void parseData() {
		readSubrs();
		readCharstrings();
	}

	/**
	 * Subroutine i spans the bytes between map entries i and i + 1, each SDBytes wide; the slice
	 * is decrypted and appended in index order.
	 */
	private void readSubrs() {
		for (int i = 0; i < mSubrCount; ++i) {
			int offset1 = getBigEndian(mDataPart, mSubrMapOffset + i * mSDBytes, mSDBytes);
			int offset2 = getBigEndian(mDataPart, mSubrMapOffset + (i + 1) * mSDBytes, mSDBytes);
			byte[] subr = Arrays.copyOfRange(mDataPart, offset1, offset2);
			subr = decrypt(subr, CHARSTRING_KEY, mLenIV);
			mFont.subrs.add(subr);
		}
	}

	private void readCharstrings() {
		final int dataPartLength = mFDBytes + mGDBytes;
		for (int i = 0; i < mCIDCount; ++i) {
			// With CIDMapOffset 0, FDBytes 1 and GDBytes 2, CID 0 reads its start at byte 1 and
			// its end at byte 4, the start of CID 1; the extra entry after the last CID supplies
			// the final end.
			final int offsetOffset1 = mCIDMapOffset + i * (dataPartLength) + mFDBytes;
			int offset1 = getBigEndian(mDataPart, offsetOffset1, mGDBytes);
			int offsetOffset2 = mCIDMapOffset + (i + 1) * (dataPartLength) + mFDBytes;
			// i + 1 is correct, last gid + 1 has an offset that points to the end of the charstrings
			int offset2 = getBigEndian(mDataPart, offsetOffset2, mGDBytes);
			byte[] charString = Arrays.copyOfRange(mDataPart, offset1, offset2);
			charString = decrypt(charString, CHARSTRING_KEY, mLenIV);
			// Charstrings are keyed by CID name, e.g. i = 10 gives "CID_0x000a".
			mFont.charstrings.put(CIDFontUtils.formatCID(i), charString);
		}
	}

	/**
	 * Combines length bytes most significant first, each masked to 0..255; e.g. bytes 0x01 0x02
	 * give 258.
	 */
	private static int getBigEndian(byte[] b, int start, int length) {
		int value = 0;
		for (int i = 0; i < length; ++i) {
			value <<= 8;
			value += b[start + i] & 0xff;
		}
		return value;
	}

	/**
	 * A lenIV of -1 returns the input untouched, and input that is empty or shorter than lenIV
	 * yields an empty array. Otherwise each plain byte is the cipher byte XOR the key's high byte,
	 * and the key is updated from the cipher byte as ((cipher + key) * c1 + c2) mod 65536. The
	 * first lenIV plain bytes are then dropped from the output.
	 */
	private static byte[] decrypt(byte[] cipherbytes, int key, int lenIV) {
		if (lenIV == -1) {
			return cipherbytes;
		}
		if ((cipherbytes.length == 0) || (lenIV > cipherbytes.length)) {
			return new byte[0];
		}

		final int c1 = 52845;
		final int c2 = 22719;
		byte[] plainbytes = new byte[cipherbytes.length - lenIV];
		for (int i = 0; i < cipherbytes.length; ++i) {
			int cipher = cipherbytes[i] & 0xFF;
			int plain = cipher ^ (key >> 8);
			if (i >= lenIV) {
				plainbytes[i - lenIV] = (byte) plain;
			}
			key = ((cipher + key) * c1 + c2) & 0xFFFF;
		}
		return plainbytes;
	}
}
