package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helper class with serveral static utility methods.
 */
public final class Helper {

    /**
     * Charset name shared by writeString and readString. Both ends must use the same one, or the
     * byte lengths will not match.
     */
    public static final String ENCODING_UTF = "UTF-8";

    /** Used in .mso und .msd file. */
    public static final String COMMENT = "Copyright (c) Sample Corp";

    /** Used as entry name for the words inside the .mso file. */
    public static final String WORDS_ENTRY = "words";
    /** Used as entry name for the fragments inside the .mso file. */
    public static final String FRAGMENTS_ENTRY = "fragments";
    /** Used as entry name for the suggestions inside the .mso or .msd file. */
    public static final String SUGGESTIONS_ENTRY = "suggestions";

    public static final String DICTIONARY_FORMAT = "1.1";

    /**
     * SimpleDateFormat is not thread-safe, so getTimestamp synchronizes on this shared instance.
     * It formats in the default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT_FULL =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private static final byte[] TIMESTAMP = {
            25, 112, -41, 71, 103, 5, -91, -53, 73, -104, -13, 36, 17, 101, 125, -31
    };

    private Helper() {
        super();
    }

    /**
     * Converts the specified list of integers into an array of bytes.
     * @param list The list to convert. May be null. Is not modified.
     * @return An array of bytes or null, if list is null.
     */
    public static byte[] convert(final List<Integer> list) {
        byte[] result;
        if (list != null) {
            int n = list.size();
            result = new byte[n];
            for (int i = 0; i < n; i++) {
                int value = list.get(i).intValue();
                // A value above 127 does not fit a signed byte. It fails with an AssertionError
                // instead of wrapping to a negative byte.
                if (value > 127) {
                    throw new AssertionError("Hyphenation overflow: " + value);
                }
                result[i] = (byte) value;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Converts the specified array into a list.
     * @param array The array to convert. May be null. Is not modified.
     * @return A list of integers or null, if array is null.
     */
    public static List<Integer> convert(final byte[] array) {
        List<Integer> result;
        if (array != null) {
            int n = array.length;
            result = new ArrayList<Integer>(n);
            for (int i = 0; i < n; i++) {
                // Bytes are widened with their sign, so byte -1 becomes Integer -1. The list
                // returned is read-only.
                result.add(Integer.valueOf(array[i]));
            }
            result = Collections.unmodifiableList(result);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Converts the specified array into a list.
     * @param array The array to convert. May be null. Is not modified.
     * @return A list of integers or null, if array is null.
     */
    public static List<Integer> convert(final int[] array) {
        List<Integer> result;
        if (array != null) {
            int n = array.length;
            result = new ArrayList<Integer>(n);
            for (int i = 0; i < n; i++) {
                result.add(Integer.valueOf(array[i]));
            }
            result = Collections.unmodifiableList(result);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Prints the specified array on the specified output.
     * @param out The output. Must not be null.
     * @param array The array. Must not be null.
     */
    public static void printArray(final PrintStream out, final byte[] array) {
        // Output looks like [1, 5, -3]. An empty array prints [].
        out.print('[');
        int n = array.length;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                out.print(", ");
            }
            out.print(array[i]);
        }
        out.println(']');
    }

    /**
     * Returns the length of the longest common prefix of the two strings.
     * @param s1 First String. Must not be null.
     * @param s2 Second String. Must not be null.
     * @return The length of the longest common prefix between s1 and s2. Always >= 0.
     */
    public static int findPrefixLength(final String s1, final String s2) {
        // Example: "house" and "hour" give 3. An empty string gives 0.
        int result = 0;
        int n = Math.min(s1.length(), s2.length());

        for (int i = 0; i < n; i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                break;
            }
            result++;
        }
        return result;

    }

    /**
     * Toggles the case of the first char only: "word" becomes "Word" and "Word" becomes "word".
     * Null and empty input are returned as is. A first char without case stays unchanged.
     */
    public static String changeCaseOfFirstCharacter(final String word) {
        String result = word;
        if (result != null && result.length() > 0) {
            StringBuilder temp = new StringBuilder(word);
            char c = word.charAt(0);
            char changed;
            if (Character.isUpperCase(c)) {
                changed = Character.toLowerCase(c);
            } else {
                changed = Character.toUpperCase(c);
            }
            temp.setCharAt(0, changed);
            result = temp.toString();
        }
        return result;
    }

    /**
     * Returns true, if the word starts with an upper case letter.
     * @param word The word. May be null.
     * @return True, if the word starts with an letter.
     */
    public static boolean startsInUpperCase(final String word) {
        boolean result = false;
        if (word != null && word.length() > 0) {
            result = Character.isUpperCase(word.charAt(0));
        }
        return result;
    }

    /**
     * Returns true, if the word consists only of capitals. The word must contain at least one
     * character.
     * @param word The word. Must neither be null nor empty.
     * @return True, if the word consists only of upper case letters.
     */
    public static boolean isCompletelyInUpperCase(final String word) {
        // An empty string yields true. Any digit, space or punctuation makes it false: "USA" is
        // true, "USA-2" is false.
        int n = word.length();
        for (int i = 0; i < n; i++) {
            if (!Character.isUpperCase(word.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a string to an output stream. This method writes the length of the string and then
     * the string itself to the output stream. The length must be at most 127. The string is saved
     * in utf encoding.
     * @param string The string.
     * @param out The output stream.
     * @throws IOException
     */
    public static void writeString(final String string, final OutputStream out) throws IOException {
        // The limit counts UTF-8 bytes, not chars: "für" has 3 chars but 4 bytes. The length goes
        // out as a single byte, which readString reads back.
        byte[] bytes = string.getBytes(ENCODING_UTF);
        if (bytes.length <= 127) {
            out.write(bytes.length);
            out.write(bytes);
        } else {
            throw new AssertionError("String too long: " + string);
        }
    }

    /**
     * Reads a string written by {@link #writeString(String, OutputStream)}: first its length in
     * bytes, then the utf encoded bytes.
     * @param in The input stream.
     * @return The read string.
     * @throws IOException
     */
    public static String readString(final InputStream in) throws IOException {
        // in.read() gives 0..255, or -1 at end of stream.
        int size = in.read();
        if (size < 0) {
            throw new IOException("Could not read length of string");
        }
        String result;
        if (size != 0) {
            byte[] bytes = new byte[size];

            // Reads until all size bytes have arrived; an early end of stream raises an IOException.
            int readCount = in.readNBytes(bytes, 0, size);
            if (readCount != size) {
                throw new IOException("Could not read " + size + " bytes. Actually read: "
                        + readCount);
            }
            result = new String(bytes, ENCODING_UTF);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Deletes the given file.
     * @param file The file to delete. Must not be null.
     * @throws IOException If the file could not be deleted.
     */
    public static void deleteFile(final File file) throws IOException {
        // File.delete reports failure only by returning false. This turns that into an exception
        // that callers cannot overlook.
        boolean ok = file.delete();
        if (!ok) {
            throw new IOException("Could not delete file '" + file.getAbsolutePath() + "'.");
        }
    }

    /**
     * Copies data from an input stream to an output stream.
     * @param in The input stream. Must not be null. Is not closed.
     * @param out The output stream. Must not be null. Is not closed.
     * @return The number of copied bytes. Always >= 0.
     * @throws IOException
     */
    public static long copy(final InputStream in, final OutputStream out) throws IOException {
        long size;
        // 64 KiB buffer. The loop ends only at end of stream (-1); a read of 0 bytes writes
        // nothing and continues.
        byte[] buffer = new byte[65536];
        size = 0;
        int readCount;
        do {
            readCount = in.read(buffer);
            if (readCount >= 0) {
                out.write(buffer, 0, readCount);
                size += readCount;
            }
        } while (readCount >= 0);
        return size;
    }

    /**
     * Converts the given hyphenation marks into a bit set. May be null.
     * @param hyphen The hyphenation marks.
     * @return The hyphenation marks in a {@link BitSet}. Will be null, if the input argument is
     *         null.
     */
    public static BitSet convertHyphenationMarks(final byte[] hyphen) {
        BitSet result;
        if (hyphen != null) {
            result = new BitSet();
            int n = hyphen.length;
            for (int i = 0; i < n; i++) {
                // Each byte is one mark position. A negative byte makes BitSet.set throw
                // IndexOutOfBoundsException.
                result.set(hyphen[i]);
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Changes the specified values in the result set by shifting them by the given offset.
     * @param result The result set. Must not be null.
     * @param offset The offset.
     * @param set The values that should be ored into the result set afer shifting them by the
     *        offset. Must not be null.
     */
    public static void orWithOffset(final BitSet result, final int offset, final BitSet set) {
        // Offset 0 is a plain or. Otherwise every set bit moves: bits {1, 3} with offset 4 set {5,
        // 7}.
        if (offset == 0) {
            result.or(set);
        } else {
            for (int start = set.nextSetBit(0); start >= 0; start = set.nextSetBit(start + 1)) {
                result.set(start + offset);
            }
        }
    }

    /**
     * Removes all trailing characters that are neither letters nor digits.
     * @param word The word. May be null.
     * @return The word without trailing characters. Will be null, if the word is null or empty,
     *         if it does not end with such a character, or if it becomes empty after removing
     *         all trailing non alphanumeric characters.
     */
    public static String removeTrailingCharacters(final String word) {
        String result = null;
        if (word != null && word.length() > 0) {
            // Null is returned when nothing is cut, so callers can tell changed from unchanged.
            // "end.)" gives "end", "end" gives null, and ".)" gives null.
            if (!Character.isLetterOrDigit(word.charAt(word.length() - 1))) {
                StringBuilder wordBuilder = new StringBuilder(word);
                int length = wordBuilder.length() - 1;
                wordBuilder.setLength(length);

                // length is the index of the next char to inspect. Each trailing non-alphanumeric
                // char is cut, and the loop stops at the first letter or digit.
                while (length > 0) {
                    length--;
                    if (Character.isLetterOrDigit(wordBuilder.charAt(length))) {
                        break;
                    }
                    wordBuilder.setLength(length);
                }

                if (wordBuilder.length() > 0) {
                    result = wordBuilder.toString();
                }
            }
        }
        return result;
    }

    /**
     * Removes all characters that are neither letters nor digits that precede the first digit or
     * letter.
     * @param word The word. May be null.
     * @return The word without starting characters. Will be null, if the word is null or empty,
     *         if it does not start with such a character, or if it consists only of characters
     *         that are neither digits nor letters.
     */
    public static String removePrecedingCharacters(final String word) {
        // index ends at the first letter or digit. "(word" gives "word". "word" (index 0) and "(("
        // (index equals length) both give null.
        int length = word == null ? 0 : word.length();
        int index = 0;
        while (index < length && !Character.isLetterOrDigit(word.charAt(index))) {
            index++;
        }

        String result;

        if (index != 0 && index != length) {
            result = word.substring(index);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Returns the current time formatted as yyyy-MM-dd'T'HH:mm:ss.
     * @return The formatted current time.
     */
    public static String getTimestamp() {
        synchronized (Helper.DATE_FORMAT_FULL) {
            return Helper.DATE_FORMAT_FULL.format(new Date(System.currentTimeMillis()));
        }
    }

    public static byte[] getBinaryTimestamp() {
        // Returns a copy so that callers cannot change the shared array.
        return TIMESTAMP.clone();
    }

    /**
     * Matches against Locale.toString(), e.g. "de_DE", and only among the JVM's available locales.
     * An unknown or null name throws MSpellException.
     */
    public static Locale getLocale(final String name) throws MSpellException {
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (int i = 0, n = availableLocales.length; i < n; i++) {
            if (availableLocales[i].toString().equals(name)) {
                return availableLocales[i];
            }
        }
        throw new MSpellException("Locale '" + name + "' is not available.");
    }

    /**
     * Splits on any run of whitespace. Leading, trailing or repeated whitespace never yields empty
     * tokens. Null gives an empty list, and the list is read-only.
     */
    static List<String> splitAtWhitespace(String line) {
        List<String> result = new ArrayList<String>();
        if (line != null) {
            StringBuilder builder = new StringBuilder();
            int lineLength = line.length();
            int index = 0;
            while (index < lineLength) {
                builder.setLength(0);
                while (index < lineLength) {
                    char ch = line.charAt(index);
                    index++;
                    if (Character.isWhitespace(ch)) {
                        break;
                    }
                    builder.append(ch);
                }

                if (builder.length() > 0) {
                    result.add(builder.toString());
                }

                while (index < lineLength && Character.isWhitespace(line.charAt(index))) {
                    index++;
                }
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Like splitAtWhitespace, but each token is stripped by normalizeWord and keeps its start
     * offset within line. Tokens made only of quotes and punctuation are dropped.
     */
    static List<BlacklistWord> splitParagraphAtWhitespace(String line) {
        List<BlacklistWord> result = new ArrayList<BlacklistWord>(1024);
        if (line != null) {
            StringBuilder builder = new StringBuilder();
            int lineLength = line.length();
            int index = 0;
            while (index < lineLength) {
                builder.setLength(0);
                // Offset in line of the token's first char, handed on to normalizeWord.
                int startIndex = index;
                while (index < lineLength) {
                    char ch = line.charAt(index);
                    index++;
                    if (Character.isWhitespace(ch)) {
                        break;
                    }
                    builder.append(ch);
                }

                if (builder.length() > 0) {
                    BlacklistWord word = normalizeWord(builder.toString(), startIndex);
                    if (word != null) {
                        result.add(word);
                    }
                }

                while (index < lineLength && Character.isWhitespace(line.charAt(index))) {
                    index++;
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Strips one leading quote, one trailing punctuation mark, one trailing quote, and one
     * punctuation mark just before that quote. Example: "Hello." in quotes at offset 10 yields
     * Hello at offset 11. The word must be non-empty, or AssertionError is thrown. Null is
     * returned if nothing remains, e.g. for a lone quote. The builder is created only on the first
     * change, so an unchanged word is reused as is.
     */
    private static BlacklistWord normalizeWord(final String word, final int idx) {
        int index = idx;
        StringBuilder builder = null;
        if (word != null && !word.isEmpty()) {
            // Possibly remove a leading quote.
            if (isInitialQuotePunctuation(word.charAt(0))) {
                if (builder == null) {
                    builder = new StringBuilder(word);
                }
                builder.deleteCharAt(0);
                // The offset moves past the removed quote so it still points at the first kept
                // char.
                index++;
            }

            // Possibly remove final separator.
            int c = getLastChar(word, builder);
            // c is -1 once everything has been removed; c > 0 skips that case.
            if (c > 0 && isEndPunctuation((char) c)) {
                if (builder == null) {
                    builder = new StringBuilder(word);
                }
                builder.deleteCharAt(builder.length() - 1);
            }

            // Possibly remove final quote.
            c = getLastChar(word, builder);
            if (c > 0 && isFinalQuotePunctuation((char) c)) {
                if (builder == null) {
                    builder = new StringBuilder(word);
                }
                builder.deleteCharAt(builder.length() - 1);

                // Possibly remove final separator after quote.
                c = getLastChar(word, builder);
                if (c > 0 && isEndPunctuation((char) c)) {
                    // builder is non-null here because it was created when the quote was removed.
                    builder.deleteCharAt(builder.length() - 1);
                }
            }

            BlacklistWord result;
            if (builder == null) {
                result = new BlacklistWord(word, index);
            } else if (builder.length() == 0) {
                result = null;
            } else {
                result = new BlacklistWord(builder.toString(), index);
            }
            return result;
        }
        throw new AssertionError();
    }

    private static boolean isInitialQuotePunctuation(final char ch) {
        // The ASCII double quote counts as both an opening and a closing quote.
        return ch == '\"' || ch == '\u201E' || Character.getType(ch) == Character.INITIAL_QUOTE_PUNCTUATION;
    }

    private static boolean isFinalQuotePunctuation(final char ch) {
        // U+201C is listed explicitly because Unicode classes it as initial quote punctuation,
        // while German-style quoting uses it to close.
        return ch == '\"' || ch == '\u201C' || Character.getType(ch) == Character.FINAL_QUOTE_PUNCTUATION;
    }

    private static boolean isEndPunctuation(final char ch) {
        // The ASCII double quote is itself OTHER_PUNCTUATION. It is excluded so that only the
        // quote checks remove it.
        return ch != '\"' && Character.getType(ch) == Character.OTHER_PUNCTUATION;
    }

    /**
     * Returns -1 for an empty word. Reads from builder once it exists, because word then no longer
     * reflects the removals.
     */
    private static int getLastChar(final String word, final StringBuilder builder) {
        int c;
        if (builder != null) {
            c = builder.length() == 0 ? -1 : builder.charAt(builder.length() - 1);
        } else {
            c = word.isEmpty() ? -1 : word.charAt(word.length() - 1);
        }
        return c;
    }
}
