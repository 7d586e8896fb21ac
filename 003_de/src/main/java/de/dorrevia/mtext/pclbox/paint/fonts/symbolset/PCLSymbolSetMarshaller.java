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

/**
 * Marshaller for font symbol sets to a simple text format.
 * You can call {@link #marshall(PCLSymbolSet)} in order to get a
 * marshalled, readable, and not too big string, which can be
 * transformed back into a symbol set using {@link #unmarshall(String)}.
 */
@SuppressFBWarnings("SECRD")
public class PCLSymbolSetMarshaller {

    private static final String REGEX_WHITE_OPTIONAL = "\\s*+";
    /**
     * Exactly two hex digits are read for the PCL code point and four for Unicode. Only code
     * points up to 0xff and 0xffff survive a marshall/unmarshall round trip.
     */
    private static final String REGEX_HEX_CODEPOINT = "0x([0-9a-fA-F]{2})";
    private static final String REGEX_AEROW = "->";
    private static final String REGEX_UNICODE_CODEPOINT = "u([0-9a-fA-F]{4})";
    private static final String REGEX_EQUALS = "=";
    /**
     * An optional group that captures from the first to the last non-whitespace character and
     * keeps inner whitespace. With no text the group is null, so an empty description reads back
     * as null and a missing name yields a null name.
     */
    private static final String REGEX_DESCRIPTION = "(\\S++(?:\\s*+\\S++)*)?";

    private static final Pattern PATTERN_LINE_EMPTY = Pattern.compile(REGEX_WHITE_OPTIONAL);

    private static final Pattern PATTERN_LINE_NAME = Pattern.compile(
            REGEX_WHITE_OPTIONAL + "name:" + REGEX_WHITE_OPTIONAL + REGEX_DESCRIPTION + REGEX_WHITE_OPTIONAL);

    private static final Pattern PATTERN_LINE_SYMBOL_SET_ID = Pattern.compile(
            REGEX_WHITE_OPTIONAL + "symbolSetID:" + REGEX_WHITE_OPTIONAL + REGEX_DESCRIPTION + REGEX_WHITE_OPTIONAL);

    private static final Pattern PATTERN_LINE_ITEM = Pattern.compile(
            REGEX_WHITE_OPTIONAL
             + REGEX_HEX_CODEPOINT + REGEX_WHITE_OPTIONAL + REGEX_AEROW + REGEX_WHITE_OPTIONAL
             + REGEX_UNICODE_CODEPOINT + REGEX_WHITE_OPTIONAL + REGEX_EQUALS + REGEX_WHITE_OPTIONAL
             + REGEX_DESCRIPTION
             + REGEX_WHITE_OPTIONAL);

    private PCLSymbolSetMarshaller() {
    }

    /**
     * Creates a marshalled, simple and readable text representation
     * of a given symbol set.
     * @param symbolSet the symbol set to be marshalled (not null)
     * @return a string marshalled representation
     */
    public static String marshall(PCLSymbolSet symbolSet) {
        StringBuilder builder = new StringBuilder();
        builder.append("name: ");
        builder.append(symbolSet.mName != null ? symbolSet.mName : "");
        builder.append("\nsymbolSetID: ");
        builder.append(symbolSet.mSymbolSetID);
        builder.append("\n\n");

        for (PCLSymbolSet.PCLSymbolSetItem item : symbolSet.mMapCodepointToItem.values()) {
            // A null description is written as empty text, which reads back as null. Null and ""
            // descriptions both return as null.
            builder.append(String.format("0x%02x -> u%04x = %s", item.mCodepoint, item.mUnicodeCodepoint, item.mDescription != null ? item.mDescription : ""));
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Unmarshalls a given text representation and returns
     * a symbol set object based on the text read.
     * @param marshalled the text to be parsed (not null).
     * @return a symbol set.
     */
    public static PCLSymbolSet unmarshall(String marshalled) throws IOException {
        return unmarshall(new StringReader(marshalled));
    }

    /**
     * <p>Unmarshalls a given text representation from a given reader
     * and returns a symbol set object based on the text read.
     * </p><p>
     * The reader is closed by this method.
     * </p>
     * @param reader a reader where the data will be read from (not null).
     * @return a symbol set.
     */
    public static PCLSymbolSet unmarshall(Reader reader) throws IOException {
        // The layout is fixed: a name line, a symbolSetID line, exactly one blank line, then item
        // lines until end of input. Closing the buffered reader also closes the caller's reader.
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            Matcher matcher = parseLine(bufferedReader, PATTERN_LINE_NAME, "name: <name>");
            String name = matcher.group(1);
            matcher = parseLine(bufferedReader, PATTERN_LINE_SYMBOL_SET_ID, "symbolSetID: <symbolSetID>");
            // An ID that is not digits followed by '@'..'Z' throws IllegalArgumentException, not
            // PCLDataException.
            PCLSymbolSetID symbolSetID = PCLSymbolSetID.fromStringID(matcher.group(1));

            // A blank or whitespace-only line is required here. A blank line among the items fails
            // the item pattern with PCLDataException.
            parseLine(bufferedReader, PATTERN_LINE_EMPTY, "(empty)");

            List<PCLSymbolSet.PCLSymbolSetItem> items = new ArrayList<>();
            // Null marks end of input, which is allowed only here. Zero items yield an empty
            // symbol set.
            while ((matcher = parseLineAllowEOF(bufferedReader, PATTERN_LINE_ITEM, "0x<??> -> u<????> = <description>")) != null) {
                int codepoint = Integer.parseInt(matcher.group(1), 16);
                int unicodeCodepoint = Integer.parseInt(matcher.group(2), 16);
                String description = matcher.group(3);
                items.add(new PCLSymbolSet.PCLSymbolSetItem(codepoint, unicodeCodepoint, description));
            }
            return new PCLSymbolSet(name, symbolSetID, items);
        }
    }

    /**
     * Reads exactly one line. End of input throws EOFException, and a non-matching line throws
     * PCLDataException naming the expected format.
     */
    private static Matcher parseLine(BufferedReader bufferedReader,
                                     Pattern pattern,
                                     String expectedFormat) throws IOException {
        Matcher matcher = parseLineAllowEOF(bufferedReader, pattern, expectedFormat);
        if (matcher == null) {
            throw new EOFException();
        }
        return matcher;
    }

    private static Matcher parseLineAllowEOF(BufferedReader bufferedReader,
                                             Pattern pattern,
                                             String expectedFormat) throws IOException, EOFException, PCLDataException {
        // readLine strips the line terminator, so the newline after the last item produces no
        // extra line.
        String line = bufferedReader.readLine();
        if (line == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(line);
        if (!matcher.matches()) {
            throw new PCLDataException(String.format("Expected '%s' but found '%s'.", expectedFormat, line));
        }
        return matcher;
    }
}
