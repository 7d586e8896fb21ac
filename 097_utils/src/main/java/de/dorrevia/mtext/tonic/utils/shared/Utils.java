package de.dorrevia.mtext.tonic.utils.shared;

import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Utils {

    private static final Logger LOGGER = StaticLoggerFactory.getLogger();

    /**
     * Shared instance of the UTF-8 character set. By sharing this instance there is no need to look up the character set
     * every time the instance is needed. The UTF-8 character set is available on every platform according to JavaDocs
     * of {@link Charset#forName(String)}.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private Utils() {
    }

    /**
     * Tests whether the given collection is not null and not empty.
     *
     * @param coll
     *     the collection instance or null.
     * @return true if the given collection is not null and not empty, false else.
     */
    public static boolean isNotEmpty(Collection coll) {
        return coll != null && !coll.isEmpty();
    }

    /**
     * Tests whether the given map is not null and not empty.
     *
     * @param map
     *     the map instance or null.
     * @return true if the given map is not null and not empty, false else.
     */
    public static boolean isNotEmpty(Map map) {
        return map != null && !map.isEmpty();
    }

    /**
     * Tests whether the given array is not null and has values.
     *
     * @param array
     *     the array in question, or null.
     * @return true if at least one array element is present in the given array, false else.
     */
    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    /**
     * Tests whether the given iterable is not null and contains elements.
     *
     * @param iterable
     *     the iterable instance or null.
     * @return false if the given iterable is null or contains no elements.
     */
    public static boolean isNotEmpty(Iterable iterable) {
        // Asks for an iterator, so an Iterable that can be walked only once may be used up by this
        // check.
        if (iterable != null) {
            Iterator iter = iterable.iterator();
            return iter != null && iter.hasNext();
        } else {
            return false;
        }
    }

    /**
     * Tests whether the given string is not null and has at least one character.
     *
     * @param value
     *     the string instance or null.
     * @return false if the given string is null or has no characters.
     */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Tests whether the given collection is null or empty.
     *
     * @param coll
     *     the collection instance or null.
     * @return true if the given collection is null or empty, false else.
     */
    public static boolean isEmpty(Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isEmpty(Iterable c) {
        return c == null || !c.iterator().hasNext();
    }

    /**
     * Tests whether the given character sequence is null or has no characters.
     *
     * @param value
     *     the character sequence instance or null.
     * @return true if the given character sequence is null or has no characters.
     */
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * Tests whether the given array is null or has no values.
     *
     * @param array
     *     the array in question, or null.
     * @return true if no array element is present in the given array, false else.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || (array.length == 0);
    }

    /**
     * Null or empty list gives null, and so does a list whose last element is null.
     */
    public static <T> T getLastElementFrom(List<T> list) {
        T result = null;
        if (list != null && !list.isEmpty()) {
            result = list.get(list.size() - 1);
        }
        return result;
    }

    /**
     * Null gives the shared immutable empty list. Otherwise the list is fixed-size and writes
     * through to the array.
     */
    public static <T> List<T> asList(T[] array) {
        return array == null ? Collections.EMPTY_LIST : Arrays.asList(array);
    }

    public static boolean isWhitespace(char c) {
        return CharacterMatcher.WHITESPACE_MATCHER.matches(c);
    }

    public static boolean isSofthyphen(char c) {
        return CharacterMatcher.SOFT_HYPHEN_MATCHER.matches(c);
    }

    public static boolean isNotWhitespace(char c) {
        return !isWhitespace(c);
    }

    /**
     * Only line feed passes both tests.
     */
    public static boolean isWhitespaceFormatterSymbol(Character c) {
        return isFormatterSymbol(c) && isWhitespace(c);
    }

    public static boolean isNonWhitespaceFormatterSymbol(Character c) {
        return isFormatterSymbol(c) && !isWhitespace(c) && !isSofthyphen(c);
    }

    /**
     * Only ASCII space counts, so a tab or no-break space makes this false. Null and empty give
     * true.
     */
    public static boolean isEmptyOrTrailingSpaces(CharSequence string) {
        if (string == null) {
            return true;
        }
        int strLen = string.length();
        for (int i = 0; i < strLen; i++) {
            if (string.charAt(i) != ' ') {
                return false;
            }
        }
        return true;
    }

    public static boolean isLetter(char ch) {
        return CharacterMatcher.LETTER_MATCHER.matches(ch);
    }

    /**
     * '-' and whitespace are not in the terminator list, so they count as word chars here.
     */
    public static boolean isWordTerminator(char ch) {
        return Consts.WORD_TERMINATORS.indexOf(ch) != Consts.DEFAULT_NOT_FOUND_INDEX;
    }

    public static boolean isSentenceSeparator(char ch) {
        return Consts.SENTENCE_TERMINATORS.indexOf(ch) != Consts.DEFAULT_NOT_FOUND_INDEX;
    }

    public static boolean isASCIIDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Returns an ordered list with all start indices of words in the given text. Word terminator characters
     * delimit words.
     *
     * @param text
     *     the text to be analyzed.
     * @return the list of word start indices.
     */
    public static List<Integer> getWordStartIndices(String text) {
        List<Integer> resultList;
        if (isEmpty(text)) {
            // Empty input yields an immutable list, while all other results are mutable.
            resultList = Collections.emptyList();
        } else {
            int length = text.length();
            // At most every second char can start a word, hence this capacity.
            resultList = new ArrayList<Integer>(length / 2 + 1);
            boolean punctuationFound = false;
            // Stays -1 until the first non-terminator, so leading terminators are skipped. Spaces
            // are not terminators, so "Hi, you" gives [0, 3]: the new word starts at the space
            // after the comma.
            int wordStartIdx = -1;
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                if (!isWordTerminator(ch)) {
                    if (wordStartIdx == -1) {
                        wordStartIdx = i;
                    } else if (punctuationFound) {
                        // we recognized the first non-terminator char after terminator char(s).
                        // store the start index of the previous word and start a new word:
                        resultList.add(wordStartIdx);
                        wordStartIdx = i;
                        punctuationFound = false;
                    } else {
                        // last character is also a non-terminator character. nothing to do here.
                    }
                } else {
                    if (!punctuationFound && wordStartIdx >= 0) {
                        //first terminator char after the word
                        punctuationFound = true;
                    }
                }
            }
            // The last word start is only added here. Text made only of terminators gives an empty
            // list.
            if (wordStartIdx >= 0 && !resultList.contains(wordStartIdx)) {
                resultList.add(wordStartIdx);
            }
        }
        return resultList;
    }

    public static boolean isNumeric(String str) {
        // Matches the whole string; null throws NullPointerException.
        return str.matches(Consts.NUMBER_REGEX);
    }

    public static boolean isUnicodeControl(char ch) {
        // C0 controls U+0000 to U+001F, then DEL and the C1 controls U+007F to U+009F.
        return (ch >= 0x0000 && ch <= 0x001F) || (ch >= 0x007F && ch <= 0x009F);
    }

    /**
     * Returns the number of occurrences of the given character in the given string.
     *
     * @param ch
     *     the character to be searched for.
     * @param str
     *     the string to be searched in.
     * @return the number of occurrences of the given character.
     */
    public static int countCharOccurrenceInString(char ch, CharSequence str) {
        int amount = 0;
        if (!Utils.isEmpty(str)) {
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == ch) {
                    amount += 1;
                }
            }
        }
        return amount;
    }

    public static boolean isFormatterSymbol(Character c) {
        boolean result;
        // Switching on a Character unboxes it, so null throws NullPointerException.
        switch (c) {
            case Chars.SOFT_HYPHEN:
            case Chars.LINE_FEED:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

     /**
     * This method logs a warning only if the given resource is null.
     *
     * @param resource
     *     the resource to be checked.
     * @param resourceName
     *     the name of the resources (only used in warning).
     * @return true if the resource is not null, false if it is null.
     */
    public static boolean isResourceAvailable(Object resource, String resourceName) {
        if (resource != null) {
            return true;
        } else {
            LOGGER.warn("Given resource '" + resourceName + "' is not available.");
            return false;
        }
    }

    /**
     * This method tests if an array of objects is not null and consists entirely of non-null objects.
     *
     * @param objects
     * An array of objects or null.
     * @return true if the given objects array is not null and contains no null object.
     */
    public static boolean isNotNull(Object... objects) {
        // A null array gives false, and an empty array gives true.
        if (objects == null) {
            return false;
        }
        for (Object object : objects) {
            if (object == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method tests if an object is null.
     *
     * @param object
     *            An object or null.
     * @return true if the given object is null.
     */
    public static boolean isNull(Object object) {
        if (object == null) {
            return true;
        }
        return false;
    }

    /**
     * This method tests if two objects are equal with null checking
     *
     * @param object1
     *            An object or null.
     * @param object2
     *            An object or null.
     * @return true if both objects are null or equal.
     */
    public static boolean nullEqual(Object object1, Object object2) {
        // Uses object1.equals, so an equals that is not symmetric makes the result depend on
        // argument order.
        if (object1 == null) {
            return object2 == null;
        } else {
            return object1.equals(object2);
        }
    }

    public static boolean nullEqualCollections(Collection object1, Collection object2) {
        // Empty collections are treated as null, so an empty list equals null. Collection.equals
        // decides the rest, so a List and a Set with the same elements normally differ.
        if (object2 != null && object2.isEmpty()) {
            object2 = null;
        }
        if (object1 != null && object1.isEmpty()) {
            object1 = null;
        }
        return nullEqual(object1, object2);
    }

    /**
     * Each cause is indented four spaces deeper than its parent: "    A: msg", "    Caused by:", "
     * B: msg". A null message prints as "null".
     */
    public static void formatExceptionText(StringBuilder messageBuilder, Throwable t) {
        String pref = "    ";
        Throwable current = t;
        while (current != null) {
            messageBuilder.append(pref);
            messageBuilder.append(current.getClass().getName());
            messageBuilder.append(": ");
            messageBuilder.append(current.getMessage());
            messageBuilder.append("\n");
            Throwable cause = current.getCause();
            if (cause != null && cause != current) {
                if (current != cause) { // avoid endless loop
                    current = cause;
                    messageBuilder.append(pref);
                    messageBuilder.append("Caused by:");
                    messageBuilder.append("\n");
                    pref = pref + "    ";
                    continue;
                }
            }
            break;
        }
    }

    /**
     * t must not be null. Returns t itself when it has no cause.
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable rootThr = t;
        while (rootThr.getCause() != null) {
            rootThr = rootThr.getCause();
        }
        return rootThr;
    }

    public static int intValue(Number primaryValue, int defaultValue) {
        return primaryValue != null ? primaryValue.intValue() : defaultValue;
    }

    public static boolean booleanValue(Boolean primaryValue, boolean defaultValue) {
        return primaryValue != null ? primaryValue.booleanValue() : defaultValue;
    }

    public static String stringValue(String primaryValue, String defaultValue) {
        return primaryValue != null ? primaryValue : defaultValue;
    }

    /**
     * The method returns the length of a given string. If the string is null the return value will be 0.
     *
     * @param text The text which length should be calculated.
     * @return The length of the string or 0 if the string is null.
     */
    public static int stringLength(String text) {
        return text == null ? 0 : text.length();
    }

    /**
     * Glue goes before every non-null entry, the first included: concat(",", "a", null, "b") gives
     * ",a,b".
     */
    public static String concat(String glue, String... entries) {
        StringBuilder result = new StringBuilder();
        if (isNotEmpty(entries)) {
            for (String text : entries) {
                if (text != null) {
                    result.append(glue);
                    result.append(text);
                }
            }
        }
        return result.toString();
    }

    /**
     * Glue goes only between entries, and nulls are kept: join(",", "a", null) gives "a,null".
     */
    public static String join(String glue, String... entries) {
        StringBuilder result = new StringBuilder();
        if (isNotEmpty(entries)) {
            for (int i = 0; i < entries.length; i++) {
                result.append(entries[i]);
                if (i < entries.length - 1) {
                    result.append(glue);
                }
            }
        }
        return result.toString();
    }

    public static String useNoBreakSpaces(String text) {
        return text.replace(' ', Chars.NO_BREAK_SPACE);
    }

    /**
     * Null pairs are skipped, and a later pair with the same key replaces the earlier value.
     */
    public static Map createParamsMap(KeyValuePair... pairs) {
        Map result = new HashMap();
        if (isNotEmpty(pairs)) {
            for (KeyValuePair entry : pairs) {
                if (entry != null) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }

        }
        return result;
    }

    /**
     * Reads the digits after the last "page=", so "doc?page=12&x" gives 12. No "page=", or no
     * digits after it, gives 1. Digits beyond int range give -1. A null uri throws.
     */
    public static int getPageNumber(String uri) {
        int pos0 = uri.lastIndexOf("page=");
        if (pos0 != Consts.DEFAULT_NOT_FOUND_INDEX) {
            // 5 is the length of "page=".
            int pos = pos0 + 5;
            int end = pos;
            for (int i = pos; i < uri.length(); i++) {
                char c = uri.charAt(i);
                if (c >= '0' && c <= '9') {
                    end++;
                } else {
                    break;
                }
            }
            if (end > pos) {
                try {
                    return Integer.parseInt(uri.substring(pos, end));
                } catch (NumberFormatException e) {
                    return Consts.DEFAULT_NOT_FOUND_INDEX;
                }
            }
            return 1;
        }
        return 1;
    }

    /**
     * c must not be null.
     */
    public static <T> List<T> toList(Iterable<T> c) {
        List<T> result = new ArrayList<T>();
        for (T v : c) {
            result.add(v);
        }
        return result;
    }

    /**
     * c must not be null, and it is fully consumed.
     */
    public static <T> List<T> toList(Iterator<T> c) {
        List<T> result = new ArrayList<T>();
        while (c.hasNext()) {
            T t = c.next();
            result.add(t);
        }
        return result;
    }

    public static String getFileNameWithoutExtension(String fullPath) {
        String result;
        // A backslash is only looked for when the path has no '/', so "a\b/c.txt" gives "c".
        // "C:\dir\x.tar.gz" gives "x.tar", and ".profile" gives "".
        int lastIndex = fullPath.lastIndexOf('/');
        if (lastIndex == Consts.DEFAULT_NOT_FOUND_INDEX) {
            lastIndex = fullPath.lastIndexOf('\\');
        }
        String fullfilename;
        if (lastIndex >= 0) {
            fullfilename = fullPath.substring(lastIndex + 1);
        } else {
            fullfilename = fullPath;
        }
        int lastIndexDot = fullfilename.lastIndexOf('.');
        if (lastIndexDot >= 0) {
            result = fullfilename.substring(0, lastIndexDot);
        } else {
            result = fullfilename;
        }
        return result;
    }

    public static String prefixURLWithProtocol(String href) {
        if (href != null && href.length() != 0) {
            if (href.charAt(0) == '#') {
                return href;
            }
            boolean hasProtocol = false;
            int pos = href.indexOf(':');
            if (pos > 0) {
                hasProtocol = isValidProtocol(href.substring(0, pos));
            }
            return hasProtocol ? href : "http://" + href;
        }
        return href;
    }

    private static boolean isValidProtocol(String name) {
        // The scheme starts with a letter followed by any combination of letters, digits, plus
        // ("+"), period ("."), or hyphen ("-").
        int len = name.length();
        if (len < 1) {
            return false;
        }
        char c = name.charAt(0);
        // Character.isLetter and isLetterOrDigit also accept non-ASCII letters and digits.
        if (!Character.isLetter(c)) {
            return false;
        }
        for (int i = 1; i < len; i++) {
            c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '.' || c == '+' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text after the last ':' or, if there is none, after the last '/'. For example
     * "ns:name" gives "name". With neither, the whole string comes back.
     */
    public static String getNamespacePrefix(String colonSeparatedString) {
        int pos = colonSeparatedString.lastIndexOf(':');
        if (pos < 0) {
            pos = colonSeparatedString.lastIndexOf('/');
        }
        return colonSeparatedString.substring(pos + 1);
    }

    public static String getNameFromUri(String uri) {
        // Strips the extension by default.
        return getNameFromUri(uri, true);
    }

    public static String getNameFromUri(String uri, boolean removeExtension) {
        if (!isEmpty(uri)) {   //data URIs (e.g. data:image/png;base64,...) have no name
            if (uri.startsWith("data:")) {
                return "";
            }
            // The name starts after the last '/' or '\', else after the first ':' ("mailto:x"
            // gives "x"), else at 0.
            int pos = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
            if (pos < 0) {
                pos = uri.indexOf(':');
            }
            pos++;
            int endPos = uri.indexOf('?');
            // A '?' before the name start is ignored, so "a?b/c.txt" gives "c".
            if (endPos < pos) {
                endPos = uri.length();
            }
            String name = uri.substring(pos, endPos);
            if (removeExtension) {
                // Only the last extension is removed: "x.tar.gz" gives "x.tar".
                pos = name.lastIndexOf('.');
                return pos == -1 ? name : name.substring(0, pos);
            } else {
                return name;
            }
        } else {
            return "";
        }
    }

    /**
     * Returns if two streams (see {@link InputStream}) contain the same values.
     *
     * If both streams are non-null and different instances, both streams will be closed when this method returns,
     * i.e. also upon an exception.
     *
     * @param i1
     *     the first stream (see {@link InputStream})
     * @param i2
     *     the second stream (see {@link InputStream})
     * @return true if both streams contain the same values or are the same instance (also if both are null),
     *     false otherwise
     * @throws IOException if an I/O error occurred while trying to read or close one of the streams.
     */
    public static boolean isEqual(InputStream i1, InputStream i2) throws IOException {
        // use identity if one is null:
        if (i1 == null || i2 == null) {
            return i1 == i2;
        }
        // use identity if both are the same instance:
        if (i1 == i2) {
            return true;
        }
        // now both have to be closed:
        try {
            byte[] buffer1 = new byte[1024];
            byte[] buffer2 = new byte[buffer1.length];

            try {
                // Each round, both reads must return the same count. The loop ends at the first
                // difference or when both return 0.
                for (int numRead1 = 0, numRead2 = 0; ; ) {
                    // fill up the buffers, if possible:
                    numRead1 = i1.readNBytes(buffer1, 0, buffer1.length);
                    numRead2 = i2.readNBytes(buffer2, 0, buffer2.length);
                    // read exactly the same amount of bytes from both streams:
                    if (numRead1 != numRead2) {
                        return false;
                    }
                    // both streams are exhausted, and all bytes were equal:
                    if (numRead1 == 0) {
                        return true;
                    }
                    // now we know how much bytes we read into the byte arrays, we can compare:
                    for (int i = 0; i < numRead1; i++) {
                        if (buffer1[i] != buffer2[i]) {
                            return false;
                        }
                    }
                }
            } finally {
                i1.close();
            }
        } finally {
            i2.close();
        }
    }

    /**
     * a must hold at least one value; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static int max(int... a) {
        int result = a[0];
        for (int i = 1, sizei = a.length; i < sizei; i++) {
            int j = a[i];
            if (j > result) {
                result = j;
            }
        }
        return result;
    }

    /**
     * Same precondition: at least one value.
     */
    public static int min(int... a) {
        int result = a[0];
        for (int i = 1, sizei = a.length; i < sizei; i++) {
            int j = a[i];
            if (j < result) {
                result = j;
            }
        }
        return result;
    }

    /**
     * Same precondition: at least one value.
     */
    public static long max(long... a) {
        long result = a[0];
        for (int i = 1, sizei = a.length; i < sizei; i++) {
            long j = a[i];
            if (j > result) {
                result = j;
            }
        }
        return result;
    }

    /**
     * Same precondition: at least one value.
     */
    public static long min(long... a) {
        long result = a[0];
        for (int i = 1, sizei = a.length; i < sizei; i++) {
            long j = a[i];
            if (j < result) {
                result = j;
            }
        }
        return result;
    }

    public static String trimScriptQuotes(String scriptText) {
        // removes leading and trailing quotes if given:
        if (isQuotedString(scriptText)) {
            scriptText = scriptText.substring(1, scriptText.length() - 1);
        }
        return scriptText;
    }

    /**
     * True only when the first recurrence of the opening quote is the last char. "'a'" and "''"
     * qualify, but "'a'b'" does not.
     */
    private static boolean isQuotedString(String value) {
        if (value != null && value.length() > 1) {
            if (value.startsWith("'") && value.endsWith("'")) {
                return value.indexOf('\'', 1) == value.length() - 1;
            } else if (value.startsWith("\"") && value.endsWith("\"")) {
                return value.indexOf('"', 1) == value.length() - 1;
            }
        }
        return false;
    }

    /**
     * Uses WHITESPACE_MATCHER, so a string of no-break spaces counts as blank.
     */
    public static boolean isBlankString(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        }
        for (int i = 0, strLen = str.length(); i < strLen; i++) {
            char c = str.charAt(i);
            if (!isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    public static String debugObjectInfo(Object obj) {
        if (obj == null) {
            return "null";
        } else {
            // Uses the object's own hashCode, which may be overridden, so equal objects can print
            // alike.
            return obj.getClass().getSimpleName() + "(" + obj.hashCode() + ")";
        }
    }

    /**
     * Tests if at least one of the items is contained by the other list.
     *
     * @param elements
     *     the list to be searched in.
     * @param searched
     *     the list of searched elements.
     * @return true if any of the searched elements are contained by the list in question.
     */
    public static boolean containsAny(List elements, List searched) {
        // Hashing keeps this linear in both sizes, and matching relies on equals and hashCode. A
        // null list throws NullPointerException.
        HashSet set = new HashSet(elements);
        for (Object obj : searched) {
            if (set.contains(obj)) {
                return true;
            }
        }
        return false;
    }
}
