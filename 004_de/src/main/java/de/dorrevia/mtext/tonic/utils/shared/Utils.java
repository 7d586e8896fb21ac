/*
 * Static helpers that text-layout and resource code call without creating an instance:
 * null-tolerant emptiness and equality checks, single-character classes, splitting a string into
 * word starts, and string, URL and file-name parsing. Whitespace, soft-hyphen and letter tests go
 * to the shared matchers in CharacterMatcher, and most other methods are stand-alone and keep no
 * state. The only shared state is the logger, used only when a resource is reported as missing,
 * and the UTF-8 charset constant. Most methods treat null input like empty input instead of
 * failing.
 */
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

public class Utils
{
    /**
     * Used only by isResourceAvailable to report a missing resource.
     */
    private static final Logger LOGGER = StaticLoggerFactory.getLogger();

    /** UTF-8 encoding.*/
    public final static Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * All members are static, so no instance is ever needed.
     */
    private Utils()
    {}

    public static boolean isNotEmpty(final Collection collection)
    {
        boolean isNotEmpty;
        if (collection == null || collection.isEmpty())
        {
            isNotEmpty = false;
        }
        else
        {
            isNotEmpty = true;
        }
        
        return isNotEmpty;
    }

    public static boolean isNotEmpty(Map map)
    {
        boolean isNotEmpty;
        if (map == null || map.isEmpty())
        {
            isNotEmpty = false;
        }
        else
        {
            isNotEmpty = true;
        }

        return isNotEmpty;
    }
    
    public static boolean isNotEmpty(Object[] array)
    {
        boolean isNotEmpty = false;
        if (array != null && array.length > 0)
        {
            isNotEmpty = true;
        }

        return isNotEmpty;
    }

    /**
     * Unlike the Collection overload, this one has to ask for an iterator, because an Iterable has
     * no size; a null iterator counts as empty.
     */
    public static boolean isNotEmpty(Iterable iterable)
    {
        boolean notEmpty = false;
        if (iterable != null)
        {
            Iterator iterator = iterable.iterator();
            if (iterator != null && iterator.hasNext())
            {
                notEmpty = true;
            }
        }

        return notEmpty;
    }

    public static boolean isNotEmpty(String str)
    {
        return !isEmpty(str);
    }

    public static boolean isEmpty(final Collection collection)
    {
        boolean isEmpty;
        if (collection == null || collection.isEmpty())
        {
            isEmpty = true;
        }
        else
        {
            isEmpty = false;
        }

        return isEmpty;
    }

    public static boolean isEmpty(final Iterable iterable)
    {
        boolean isEmpty;
        if (iterable == null || !iterable.iterator().hasNext())
        {
            isEmpty = true;
        }
        else
        {
            isEmpty = false;
        }

        return isEmpty;
    }

    /**
     * Null counts as empty, so isNotEmpty(String) returns false for both null and "".
     */
    public static boolean isEmpty(final CharSequence cs)
    {
        boolean isEmpty = false;
        if (cs == null || cs.length() == 0)
        {
            isEmpty = true;
        }

        return isEmpty;
    }

    public static boolean isEmpty(Object[] objects)
    {
        boolean isEmpty;
        if (objects == null || objects.length == 0)
        {
            isEmpty = true;
        }
        else
        {
            isEmpty = false;
        }

        return isEmpty;
    }

    /**
     * Returns null for a null or empty list, so a caller cannot tell those cases from a list whose
     * last element is null.
     */
    public static <T> T getLastElementFrom(final List<T> c)
    {
        T item = null;
        if (c != null && !c.isEmpty())
        {
            item = c.get(c.size() - 1);
        }

        return item;
    }

    /**
     * A null array gives an immutable empty list; otherwise Arrays.asList returns a fixed-size
     * view backed by the array, so writes through the list change the array.
     */
    public static <T> List<T> asList(final T[] arr)
    {
        List<T> list;
        if (arr == null)
        {
            list = Collections.emptyList();
        }
        else
        {
            list = Arrays.asList(arr);
        }

        return list;
    }

    public static boolean isWhitespace(char ch)
    {
        return CharacterMatcher.WHITESPACE_MATCHER.matches(ch);
    }

    public static boolean isSofthyphen(char ch)
    {
        return CharacterMatcher.SOFT_HYPHEN_MATCHER.matches(ch);
    }

    public static boolean isNotWhitespace(char ch)
    {
        return !Utils.isWhitespace(ch);
    }

    /**
     * isFormatterSymbol accepts only '\n' and U+00AD, so this is true only for one of those two
     * characters that the whitespace matcher also accepts.
     */
    public static boolean isWhitespaceFormatterSymbol(final Character c)
    {
        return (Utils.isFormatterSymbol(c) && Utils.isWhitespace(c));
    }

    /**
     * Excludes the soft hyphen explicitly, so of the two formatter symbols only '\n' can pass, and
     * only if the whitespace matcher rejects it.
     */
    public static boolean isNonWhitespaceFormatterSymbol(final Character c)
    {
        return (Utils.isFormatterSymbol(c) && !Utils.isWhitespace(c) && !Utils.isSofthyphen(c));
    }

    /**
     * True for null, empty, or a string of nothing but U+0020 spaces; a tab or a no-break space
     * counts as content and gives false.
     */
    public static boolean isEmptyOrTrailingSpaces(final CharSequence str)
    {
        boolean isEmpty = true;
        if (str != null)
        {
            final int len = str.length();
            for (int i = 0; i < len; ++i)
            {
                if (str.charAt(i) != ' ')
                {
                    isEmpty = false;
                    break;
                }
            }
        }

        return isEmpty;
    }

    public static boolean isLetter(char ch)
    {
        return CharacterMatcher.LETTER_MATCHER.matches(ch);
    }

    /**
     * Membership test against a fixed list of punctuation and symbol characters; plain spaces and
     * digits are not in it, so they count as word characters in getWordStartIndices.
     */
    public static boolean isWordTerminator(char ch)
    {
        String matchingChars = ".,?!:;_[](){}\"„\\/’'⟨⟩‹›«»°&*@%‰‱•^“‚‘”=×#÷+§~|‖¦¤…";
        return (matchingChars.indexOf(ch) != -1);
    }

    public static boolean isSentenceSeparator(char ch)
    {
        boolean isSentenceSeparator = false;
        String matchingChars = ".?!";

        if (matchingChars.indexOf(ch) != -1)
        {
            isSentenceSeparator = true;
        }

        return isSentenceSeparator;
    }

    public static boolean isASCIIDigit(char ch)
    {
        boolean isASCIIDigit = false;

        if ((ch >= '0') && (ch <= '9'))
        {
            isASCIIDigit = true;
        }

        return isASCIIDigit;
    }

    /**
     * Returns the index where each word begins, a word being a run that starts at a non-terminator
     * character after one or more terminators. Leading terminators are skipped because
     * punctuationFound is set only once a word has started. For "ab,cd": 'a' sets index 0, ','
     * sets the flag, 'c' stores 0 and starts at 3, and the tail adds 3, giving [0, 3]. ",ab" gives
     * [1].
     */
    public static List<Integer> getWordStartIndices(String str)
    {
        List<Integer> result;

        if (isEmpty(str))
        {
            result = Collections.emptyList();
        }
        else
        {
            final int length = str.length();

            // Capacity estimate: at most about one word start per two characters.
            result = new ArrayList<>(length / 2 + 1);

            boolean punctuationFound = false;

            // -1 means no word has started yet.
            int index = -1;

            for (int i = 0; i < length; i++)
            {
                final char c = str.charAt(i);

                if (isWordTerminator(c))
                {
                    if (!punctuationFound && index >= 0)
                    {
                        punctuationFound = true;
                    }
                }
                else
                {
                    if (index == -1)
                    {
                        index = i;
                    }
                    else if (punctuationFound)
                    {
                        result.add(index);
                        index = i;
                        punctuationFound = false;
                    }
                }
            }

            // The last word start is never stored inside the loop, so it is added here.
            if (index >= 0 && !result.contains(index))
            {
                result.add(index);
            }
        }

        return result;
    }
    
    /**
     * Optional sign, digits, then any number of groups of '.' or ',' followed by digits: "-1,5"
     * and "1.2.3" match, ".5", "1." and "1e5" do not. A null argument throws, because matches is
     * called on it.
     */
    public static boolean isNumeric(String str)  
    {  
        return str.matches("(-|\\+)?\\d+((\\.|,)\\d+)*");  
    }

    /**
     * Covers the C0 range 0-31 and the range 127-159, which holds DEL and the C1 controls.
     */
    public static boolean isUnicodeControl(char c)
    {
        return (c >= 0 && c <= 31) || (c >= 127 && c <= 159);
    }

    /**
     * Null or empty input gives 0, so the length is never read from null.
     */
    public static int countCharOccurrenceInString(char ch, CharSequence str)
    {
        int amount = 0;
        if (!Utils.isEmpty(str))
        {
            for (int i = 0; i < str.length(); i++)
            {
                if (str.charAt(i) == ch)
                {
                    amount++;
                }
            }
       }

       return amount;
    }

    /**
     * Switches on the unboxed char, so only the newline and the soft hyphen U+00AD count as
     * formatter symbols.
     */
    public static boolean isFormatterSymbol(final Character character)
    {
        switch (character)
        {
            case '\n':
            case '\u00ad':
                return true;

            default:
                return false;
        }
    }

    /**
     * Logs a warning naming the resource when it is null, so callers can just branch on the
     * result.
     */
    public static boolean isResourceAvailable(Object resource, String name)
    {
        boolean isAvailable = true;

        if (resource == null)
        {
            LOGGER.warn("Given resource '" + name + "' is not available.");
            isAvailable = false;
        }

        return isAvailable;
    }

    /**
     * A null array, as when a bare null literal is passed, gives false; calling with no arguments
     * passes an empty array and gives true.
     */
    public static boolean isNotNull(Object... objects)
    {
        boolean isNotNull = true;

        if (objects == null)
        {
            isNotNull = false;
        }
        else
        {
            loop:
            for (Object object : objects)
            {
                if (object == null)
                {
                    isNotNull = false;
                    break loop;
                }
            }
        }

        return isNotNull;
    }

    public static boolean isNull(Object obj)
    {
        boolean isNull = false;

        if (obj == null)
        {
            isNull = true;
        }

        return isNull;
    }

    /**
     * Both null counts as equal; otherwise equality is decided by obj1.equals, so an asymmetric
     * equals makes the argument order matter.
     */
    public static boolean nullEqual(Object obj1, Object obj2)
    {
        boolean đefaultValue;
        if (obj1 == null)
        {
            đefaultValue = (obj2 == null ? true : false);
        }
        else
        {
            đefaultValue = obj1.equals(obj2);
        }

        return đefaultValue;
    }

    /**
     * Empty collections are turned into null first, so an empty collection and null compare as
     * equal; non-empty ones are compared with the first collection's equals.
     */
    public static boolean nullEqualCollections(Collection collection1, Collection collection2)
    {
        if (collection2 != null && collection2.isEmpty())
        {
            collection2 = null;
        }
        if (collection1 != null && collection1.isEmpty())
        {
            collection1 = null;
        }

        return nullEqual(collection1, collection2);
    }

    /**
     * Appends one line per throwable in the cause chain, each indented four spaces deeper than the
     * previous one and separated by a "Caused by:" line. A throwable whose cause is itself ends
     * the loop, which would otherwise never finish. For an exception with one cause this writes
     * the outer line at 4 spaces, "Caused by:" at 4, and the cause at 8.
     */
    static public void formatExceptionText(StringBuilder message, Throwable cause)
    {
        String indent = "    ";
        while (cause != null)
        {
            message.append(indent);
            message.append(cause.getClass().getName());
            message.append(": ");
            message.append(cause.getMessage());
            message.append("\n");
            Throwable root = cause.getCause();
            if (root == null || (root == cause))
            {
                break;
            }

            if (cause != root)
            {
                cause = root;
                message.append(indent);
                message.append("Caused by:");
                message.append("\n");

                indent += "    ";
            }
        }
    }

    /**
     * Follows getCause until it returns null and returns the last throwable; the argument must not
     * be null.
     */
    static public Throwable getRootCause(Throwable rootThrowable)
    {
        Throwable result = rootThrowable;
        while (result.getCause() != null)
        {
            result = result.getCause();
        }

        return result;
    }

    static public int intValue(Number value, int defaultValue)
    {
        return (value != null) ? value.intValue() : defaultValue;
    }

    static public boolean booleanValue(Boolean value, boolean defaultValue)
    {
        return (value != null) ? value : defaultValue;
    }

    static public String stringValue(String value, String defaultValue)
    {
        return (value != null) ? value : defaultValue;
    }

    static public int stringLength(String value)
    {
        return (value == null) ? 0 : value.length();
    }

    /**
     * The separator is appended before every non-null string, so the result starts with it and
     * nulls are skipped: ("-", "a", null, "b") gives "-a-b". No strings gives "".
     */
    static public String concat(String separator, String... strings)
    {
        StringBuilder builder = new StringBuilder();
        if (isNotEmpty(strings))
        {
            for (String str : strings)
            {
                if (str != null)
                {
                    builder.append(separator);
                    builder.append(str);
                }
            }
        }

        return builder.toString();
    }

    /**
     * The separator goes only between elements, and a null element is appended as the text "null":
     * ("-", "a", null) gives "a-null".
     */
    static public String join(String separator, String... strings)
    {
        StringBuilder builder = new StringBuilder();
        if (isNotEmpty(strings))
        {
            for (int i = 0; i < strings.length; i++)
            {
                builder.append(strings[i]);
                if (i < (strings.length - 1))
                {
                    builder.append(separator);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Replaces each U+0020 with U+00A0 so a line breaker will not split the text at those spaces;
     * other whitespace is left as it is.
     */
    static public String useNoBreakSpaces(String value)
    {
        return value.replace(' ', '\u00A0');
    }

    /**
     * Null pairs are skipped, and a later pair with the same key overwrites an earlier one,
     * because HashMap.put replaces the value.
     */
    public static Map createParamsMap(KeyValuePair... paramKeyValues)
    {
        Map params = new HashMap();
        if (isNotEmpty(paramKeyValues))
        {
            for (KeyValuePair pair : paramKeyValues)
            {
                if (pair != null)
                {
                    params.put(pair.getKey(), pair.getValue());
                }
            }
        }

        return params;
    }

    /**
     * Reads the digits right after the last "page=". "list?page=12&x=3" gives 12; a URL without
     * "page=", or with no digit after it, gives the default 1. A digit run too long for an int
     * makes parseInt throw, which gives -1.
     */
    static public int getPageNumber(String url)
    {
        int number = 1;
        int start = url.lastIndexOf("page=");
        if (start != -1)
        {
            // Skip the five characters of "page=" itself.
            start += 5;
            int end = start;
            for (int i = start; i < url.length(); i++)
            {
                char ch = url.charAt(i);
                if (ch < '0' || ch > '9')
                {
                    break;
                }

                end++;
            }

            if (end > start)
            {
                try
                {
                    number = Integer.parseInt(url.substring(start, end));
                }
                catch (NumberFormatException e)
                {
                    number = -1;
                }
            }
        }

        return number;
    }

    /**
     * Both toList overloads copy into a new ArrayList; the Iterator one uses up the iterator.
     */
    public static <T> List<T> toList(Iterable<T> iterable)
    {
        List<T> list = new ArrayList<>();
        for (T item : iterable)
        {
            list.add(item);
        }

        return list;
    }

    public static <T> List<T> toList(Iterator<T> it)
    {
        List<T> list = new ArrayList<>();
        while (it.hasNext())
        {
            T item = it.next();
            list.add(item);
        }

        return list;
    }

    /**
     * Looks for a backslash only when there is no '/', then strips the last extension only:
     * "C:\dir\a.b.txt" gives "a.b", and a name without a dot is returned as it is.
     */
    public static String getFileNameWithoutExtension(String fullPath)
    {
        String result;
        String fullfilename;

        int lastIndex = fullPath.lastIndexOf('/');
        if (lastIndex == -1)
        {
            lastIndex = fullPath.lastIndexOf('\\');
        }

        if (lastIndex >= 0)
        {
            fullfilename = fullPath.substring(lastIndex + 1);
        }
        else
        {
            fullfilename = fullPath;
        }

        lastIndex = fullfilename.lastIndexOf('.');
        if (lastIndex >= 0)
        {
            result = fullfilename.substring(0, lastIndex);
        }
        else
        {
            result = fullfilename;
        }

        return result;
    }

    public static String prefixURLWithProtocol(String inputURL)
    {
        String newURL;
        if ((inputURL == null) || (inputURL.length() == 0) || (inputURL.charAt(0) == '#'))
        {
            newURL = inputURL;
        }
        else
        {
            boolean validScheme;
            int pos = inputURL.indexOf(':');
            // A colon at index 0, or no colon, means there is no scheme part to check.
            if (pos <= 0)
            {
                validScheme = false;
            }
            else
            {
                validScheme = isValidProtocol(inputURL.substring(0, pos));
            }
            newURL = (validScheme ? inputURL : "http://" + inputURL);
        }

        return newURL;
    }

    /**
     * Scheme syntax: a letter first, then letters, digits, '.', '+' or '-'. Character.isLetter
     * also accepts non-ASCII letters.
     */
    private static boolean isValidProtocol(String scheme)
    {
        int len = scheme.length();
        if (len < 1)
        {
            return false;
        }

        char ch = scheme.charAt(0);
        if (!Character.isLetter(ch))
        {
            return false;
        }

        for (int i = 1; i < len; i++)
        {
            ch = scheme.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '+' && ch != '-')
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Takes the text after the last ':', or if there is none after the last '/'. With neither, pos
     * stays -1 and the whole string is returned: "urn:a:b" gives "b".
     */
    public static String getNamespacePrefix(String namespace)
    {
        int pos = namespace.lastIndexOf(':');
        if (pos < 0)
        {
            pos = namespace.lastIndexOf('/');
        }

        return namespace.substring(pos + 1);
    }

    public static String getNameFromUri(final String uri)
    {
        return getNameFromUri(uri, true);
    }

    /**
     * "dir/file.txt?x=1" gives "file", or "file.txt" with removeExtensions false. Data URIs and
     * empty input give "".
     */
    public static String getNameFromUri(final String uri, boolean removeExtensions)
    {
        String name;

        if (!isEmpty(uri))
        {
            if (uri.startsWith("data:"))
            {
                name = "";
            }
            else
            {
                int start = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
                if (start < 0)
                {
                    // With no slash the name starts after the scheme colon; if there is no colon
                    // either, -1 becomes 0 after the increment below, so the whole string is used.
                    start = uri.indexOf(':');
                }
                start++;

                int end = uri.indexOf('?');
                // A '?' missing, or found before the name starts, means the query is not cut off.
                if (end < start)
                {
                    end = uri.length();
                }

                name = uri.substring(start, end);

                if (removeExtensions)
                {
                    int i = name.lastIndexOf('.');
                    if (i != -1)
                    {
                        name = name.substring(0, i);
                    }
                }
            }
        }
        else
        {
            name = "";
        }

        return name;
    }

    /**
     * Same instance, or both null, counts as equal without reading; exactly one null gives false.
     * Otherwise both streams are read chunk by chunk and always closed, even when a read throws,
     * so callers must not use them afterwards.
     */
    public static boolean isEqual(InputStream i1, InputStream i2)
    throws IOException
    {
        boolean equal=false;

        if ((i1 != null) &&  (i2 != null))
        {
            if (i1 == i2)
            {
                equal = true;
            }
            else
            {
                try
                {
                    // readNBytes blocks until the buffer is full or the stream ends, so equal
                    // streams give equal counts on each read even if their underlying reads return
                    // different sizes.
                    byte[] buffer1 = new byte[1024];
                    byte[] buffer2 = new byte[buffer1.length];
                    try
                    {
                        int numRead1 = 0;
                        int numRead2 = 0;
                        while (true)
                        {
                            // A chunk pair is compared only when both reads returned the same
                            // count. The streams are equal only when both return 0 on the same
                            // read.
                            numRead1 = i1.readNBytes(buffer1, 0, buffer1.length);
                            numRead2 = i2.readNBytes(buffer2, 0, buffer2.length);
                            if (numRead1 != numRead2)
                            {
                                break;
                            }
                            else if (numRead1 == 0)
                            {
                                equal=true;
                                break;
                            }

                            boolean bufferEqual = true;
                            for (int i = 0; i < numRead1; i++)
                            {
                                if (buffer1[i] != buffer2[i])
                                {
                                    bufferEqual = false;
                                    break;
                                }
                            }

                            if (!bufferEqual)
                            {
                                break;
                            }
                        }
                    }
                    finally
                    {
                        i1.close();
                    }
                }
                finally
                {
                    i2.close();
                }
            }
        }
        else
        {
            if (i1 == i2)
            {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * All four max/min overloads read items[0] first, so at least one item is required or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static int max(int ... items)
    {
        int result = items[0];
        for (int i = 1, sizei = items.length; i < sizei; ++i)
        {
            int item = items[i];
            if (item > result)
            {
                result = item;
            }
        }

        return result;
    }

    public static int min(int ... items)
    {
        int result = items[0];
        for (int i = 1, sizei = items.length; i < sizei; ++i)
        {
            int item = items[i];
            if (item < result)
            {
                result = item;
            }
        }

        return result;
    }

    public static long max(long ... items)
    {
        long result = items[0];
        for (int i = 1, sizei = items.length; i < sizei; ++i)
        {
            long item = items[i];
            if (item > result)
            {
                result = item;
            }
        }

        return result;
    }

    public static long min(long ... items)
    {
        long result = items[0];
        for (int i = 1, sizei = items.length; i < sizei; ++i)
        {
            long item = items[i];
            if (item < result)
            {
                result = item;
            }
        }

        return result;
    }

    /**
     * Removes one pair of matching outer quotes only: "'abc'" gives "abc", but "'it's'" is
     * returned unchanged, because isQuotedString rejects a quote of the same kind inside.
     */
    public static String trimScriptQuotes(String script)
    {
        String result = script;
        if (isQuotedString(result))
        {
            result = result.substring(1, result.length() - 1);
        }

        return result;
    }

    private static boolean isQuotedString(String value)
    {
        boolean isQuoted = false;
        if (value != null && (value.length() > 1))
        {
            if (value.startsWith("'") && value.endsWith("'"))
            {
                // Quoted only when the first quote after the opening one is the closing one.
                isQuoted = (value.indexOf('\'', 1) == (value.length() - 1));
            }
            else if (value.startsWith("\"") && value.endsWith("\""))
            {
                isQuoted = (value.indexOf('\"', 1) == (value.length() - 1));
            }
        }

        return isQuoted;
    }

    /**
     * True for null, empty, or a string whose every character the shared whitespace matcher
     * accepts.
     */
    public static boolean isBlankString(String str)
    {
        boolean result = true;
        if (str != null && (str.isEmpty() == false))
        {
            int len = str.length();
            for (int i=0; i < len; i++)
            {
                if (isWhitespace(str.charAt(i)) == false)
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Simple class name plus hash code, so an empty ArrayList shows as "ArrayList(1)".
     */
    static public String debugObjectInfo(Object object)
    {
        if (object == null)
        {
            return "null";
        }
        return object.getClass().getSimpleName() + "(" + object.hashCode() + ")";
    }

    /**
     * Copies elements into a HashSet so each lookup is by hashCode and equals, not a linear scan;
     * an empty searched list gives false.
     */
    static public boolean containsAny(List elements, List searched)
    {
        boolean result = false;
        HashSet set = new HashSet(elements);
        for (Object object: searched)
        {
            if (set.contains(object))
            {
                result = true;
                break;
            }
        }

        return result;
    }
}
