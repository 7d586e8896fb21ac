/*
 * Converts a symbol set to text and back. The text has a name line, a symbolSetID line, a blank
 * line, then one "0x.. -> u.... = description" line per item. Unmarshalling reads these lines in
 * that fixed order: a missing header line raises EOFException, a line that doesn't fully match
 * raises PCLDataException, and the item loop stops only at end of input. The given Reader is
 * closed when unmarshalling returns or throws.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.symbolset;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressFBWarnings("SECRD")
public class PCLSymbolSetMarshaller {
	private static final String REGEX_WHITE_OPTIONAL = "\\s*+";
	private static final String REGEX_HEX_CODEPOINT = "0x([0-9a-fA-F]{2})";
	private static final String REGEX_AEROW = "->";
	private static final String REGEX_UNICODE_CODEPOINT = "u([0-9a-fA-F]{4})";
	private static final String REGEX_EQUALS = "=";
	/**
	 * The description is optional and is made of non-whitespace runs with whitespace between them,
	 * so inner spaces are kept while leading and trailing blanks match the surrounding optional
	 * whitespace; when nothing is there, the group is null.
	 */
	private static final String REGEX_DESCRIPTION = "(\\S++(?:\\s*+\\S++)*)?";

	private static final Pattern PATTERN_LINE_EMPTY = Pattern.compile(REGEX_WHITE_OPTIONAL);
	private static final Pattern PATTERN_LINE_NAME = Pattern.compile(REGEX_WHITE_OPTIONAL + "name:" + REGEX_WHITE_OPTIONAL + REGEX_DESCRIPTION + REGEX_WHITE_OPTIONAL);
	private static final Pattern PATTERN_LINE_SYMBOL_SET_ID = Pattern.compile(REGEX_WHITE_OPTIONAL + "symbolSetID:" + REGEX_WHITE_OPTIONAL + REGEX_DESCRIPTION + REGEX_WHITE_OPTIONAL);
	private static final Pattern PATTERN_LINE_ITEM = Pattern.compile(
			REGEX_WHITE_OPTIONAL + REGEX_HEX_CODEPOINT + REGEX_WHITE_OPTIONAL + REGEX_AEROW + REGEX_WHITE_OPTIONAL + REGEX_UNICODE_CODEPOINT + REGEX_WHITE_OPTIONAL + REGEX_EQUALS + REGEX_WHITE_OPTIONAL + REGEX_DESCRIPTION + REGEX_WHITE_OPTIONAL);

	private PCLSymbolSetMarshaller() {
	}

	public static String marshall(final PCLSymbolSet symbolSet) {
		final StringBuilder builder = new StringBuilder();

		builder.append("name: ");
		// A null name is written as empty and reads back as null, so an empty-string name also
		// comes back as null.
		builder.append((symbolSet.mName != null) ? symbolSet.mName : "");
		builder.append("\nsymbolSetID: ");
		builder.append(symbolSet.mSymbolSetID);
		builder.append("\n\n");

		for (final PCLSymbolSet.PCLSymbolSetItem item : symbolSet.mMapCodepointToItem.values()) {
			// A null description is written as empty and reads back as null. The item pattern
			// reads back exactly two hex digits for the code point and four for the Unicode value.
			builder.append(String.format("0x%02x -> u%04x = %s", item.mCodepoint, item.mUnicodeCodepoint, (item.mDescription != null) ? item.mDescription : ""));
			builder.append("\n");
		}

		return builder.toString();
	}

	public static PCLSymbolSet unmarshall(final String marshalled) throws IOException {
		return unmarshall(new StringReader(marshalled));
	}

	public static PCLSymbolSet unmarshall(final Reader reader) throws IOException {
		// Closing the BufferedReader also closes the caller's reader.
		try (BufferedReader bufferedReader = new BufferedReader(reader)) {
			Matcher matcher;

			// name: <name>
			matcher = parseLine(bufferedReader, PATTERN_LINE_NAME, "name: <name>");
			final String name = matcher.group(1);

			// symbolSetID: <symbolSetID>
			matcher = parseLine(bufferedReader, PATTERN_LINE_SYMBOL_SET_ID, "symbolSetID: <symbolSetID>");
			// An ID not matching PCLSymbolSetID's pattern surfaces as IllegalArgumentException
			// rather than PCLDataException.
			final PCLSymbolSetID symbolSetID = PCLSymbolSetID.fromStringID(matcher.group(1));

			// empty line
			parseLine(bufferedReader, PATTERN_LINE_EMPTY, "(empty)");

			final List<PCLSymbolSet.PCLSymbolSetItem> items = new ArrayList<>();

			for (;;) {
				// 0x<??> -> u<????> = <description>
				matcher = parseLineAllowEOF(bufferedReader, PATTERN_LINE_ITEM, "0x<??> -> u<????> = <description>");
				// Null means end of input. The trailing newline written by marshall doesn't
				// produce an extra empty line from readLine, but a blank line placed between items
				// fails the item pattern.
				if (matcher == null) {
					break;
				}

				// The groups hold at most two and four hex digits, so the parsed values stay
				// within 0xFF and 0xFFFF.
				final int codepoint = Integer.parseInt(matcher.group(1), 16);
				final int unicodeCodepoint = Integer.parseInt(matcher.group(2), 16);
				final String description = matcher.group(3);

				items.add(new PCLSymbolSet.PCLSymbolSetItem(codepoint, unicodeCodepoint, description));
			}

			return new PCLSymbolSet(name, symbolSetID, items);
		}
	}

	private static Matcher parseLine(final BufferedReader bufferedReader, final Pattern pattern, final String expectedFormat) throws IOException {
		final Matcher matcher = parseLineAllowEOF(bufferedReader, pattern, expectedFormat);

		if (matcher == null) {
			throw new EOFException();
		}

		return matcher;
	}

	/**
	 * Returns null only at end of input; otherwise the whole line must match the pattern.
	 */
	private static Matcher parseLineAllowEOF(final BufferedReader bufferedReader, final Pattern pattern, final String expectedFormat) throws IOException, EOFException, PCLDataException {
		final String line = bufferedReader.readLine();

		if (line == null) {
			return null;
		}

		final Matcher matcher = pattern.matcher(line);

		if (!matcher.matches()) {
			throw new PCLDataException(String.format("Expected '%s' but found '%s'.", expectedFormat, line));
		}

		return matcher;
	}
}
