/*
 * Turns a single data node value into a type-tagged string and back. convert writes a prefix
 * naming the value's kind followed by its text, and deconvert splits at the first colon and
 * dispatches on that prefix. A string takes one of three forms chosen by needEscape: plain;
 * escaped when it holds a carriage return; or Base64 of its UTF-8 bytes when it holds a char
 * outside the ranges tested by isValidCDATAchar. The text of each value comes from
 * DataNodeValueSerializer. The helpers are public static, so they can be used without an instance.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.util.Base64;

import java.nio.charset.Charset;
import java.util.Date;

public class DataNodeValueConverter implements Converter {
    /**
     * Charset used both to encode and to decode the Base64 string form, so the two directions must
     * stay on the same charset.
     */
    public static final Charset DEFAULT_ENCODING = Charset.forName("UTF-8");

    /**
     * Ordered from lightest to strongest encoding. compare returns the ordinal difference, so
     * BASE64.compare(NONE) is 2. isMax is true only for BASE64.
     */
    public enum StringEscapeType {
        NONE, ESCAPE, BASE64;

        public int compare(StringEscapeType other) {
            return ordinal() - other.ordinal();
        }

        public boolean isMax() {
            return this == BASE64;
        }
    }

    /**
     * True for tab, line feed, carriage return and the ranges 0x20 to 0xd7ff and 0xe000 to 0xfffd.
     * Surrogate chars fall outside these ranges, so any string with characters above the Basic
     * Multilingual Plane is judged invalid here.
     */
    public static boolean isValidCDATAchar(char ch) {
        return ch == 0x9 || ch == 0xa || ch == 0xd || (ch >= 0x20 && ch <= 0xd7ff)
            || (ch >= 0xe000 && ch <= 0xfffd);
    }

    /**
     * The first invalid char forces BASE64 and ends the scan. A carriage return only raises the
     * result to ESCAPE and the scan goes on, so a later invalid char still wins. Non-strings, null
     * and the empty string give NONE.
     */
    public static StringEscapeType needEscape(Object value) {
        StringEscapeType result = StringEscapeType.NONE;

        if (value instanceof String) {
            String str = (String) value;

            for (int i = 0, sizei = str.length(); i < sizei; i++) {
                char c = str.charAt(i);

                if (!isValidCDATAchar(c)) {
                    result = StringEscapeType.BASE64;
                    break;
                } else {
                    // XML parsers normalise a raw carriage return in content to a line feed, so it
                    // could not be read back unchanged without escaping.
                    if (c == '\r') {
                        result = StringEscapeType.ESCAPE;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Writes each carriage return as a backslash followed by r and doubles each backslash, so
     * unescape can tell the two apart. For example, a, backslash, CR becomes a, backslash,
     * backslash, backslash, r. The builder is sized for the worst case, in which every char
     * doubles.
     */
    private static String escape(String string) {
        StringBuilder result = new StringBuilder(string.length() * 2);

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            if (c == '\r') {
                result.append("\\r");
            } else {
                if (c == '\\') {
                    result.append('\\');
                }

                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * The prefix and the value text use the same escape decision, so the tag matches the encoding
     * of the text after it.
     */
    public String convert(Object value) throws SerializationException {
        StringBuilder result = new StringBuilder();

        StringEscapeType needEscapeValue = needEscape(value);

        appendPrefix(result, value, needEscapeValue);
        result.append(convertValue(value, needEscapeValue));

        return result.toString();
    }

    /**
     * Serializes first, then encodes the resulting text. When called from convert with a
     * non-string value, the escape type is NONE, so the serialized text is returned as it is.
     */
    public static String convertValue(Object value, StringEscapeType escapeType) {
        String serialize = DataNodeValueSerializer.serialize(value);

        switch (escapeType) {
            case BASE64:
                final byte[] bytes = serialize.getBytes(DEFAULT_ENCODING);
                return Base64.encode(bytes);

            case ESCAPE:
                return escape(serialize);

            case NONE:
            default:
                return serialize;
        }
    }

    /**
     * Tags by runtime type, checked in this order. A String gets string:, escstr: or base64str:
     * according to the escape type. A value matching none of the branches, including null, gets no
     * prefix.
     */
    public static void appendPrefix(StringBuilder result, Object value, StringEscapeType needEscapeValue) {
        if (value instanceof Boolean) {
            result.append("bool:");
        } else if (value instanceof String) {
            if (needEscapeValue == StringEscapeType.ESCAPE) {
                result.append("escstr:");
            } else if (needEscapeValue == StringEscapeType.BASE64) {
                result.append("base64str:");
            } else {
                result.append("string:");
            }
        } else if (value instanceof Date) {
            result.append("date:");
        } else if (value instanceof DataNodeValueSerializer.CurrentDateTimeValue) {
            result.append("cdate:");
        } else if (value instanceof Number) {
            result.append("number:");
        }
    }

    public Object deconvert(String convertedValue) throws SerializationException {
        // Null and empty input both mean no value.
        if (convertedValue == null || convertedValue.isEmpty()) {
            return null;
        }

        // Retrieve value type
        int idx = convertedValue.indexOf(':');

        // A missing colon gives -1 and a leading colon gives 0. Both are rejected because the
        // prefix would be absent or empty.
        if (idx <= 0) {
            throw new SerializationException("Unexpected data node value: " + convertedValue);
        }

        String prefix = convertedValue.substring(0, idx);
        // Only the first colon splits, so later colons stay in the value: string:a:b yields prefix
        // string and value a:b.
        String value = convertedValue.substring(idx + 1);

        return deconvert(prefix, value);
    }

    /**
     * Reverses appendPrefix and convertValue together. cdate ignores its text and returns a fresh
     * CurrentDateTimeValue, and an unknown prefix returns null rather than throwing.
     */
    public static Object deconvert(String prefix, String value) {
        if ("bool".equals(prefix)) {
            return DataNodeValueSerializer.deserializeBoolean(value);
        } else if ("string".equals(prefix)) {
            return value;
        } else if ("escstr".equals(prefix)) {
            return unescape(value);
        } else if ("base64str".equals(prefix)) {
            final byte[] decode = Base64.decode(value);
            final String string = new String(decode, DEFAULT_ENCODING);
            return string;
        } else if ("date".equals(prefix)) {
            return DataNodeValueSerializer.deserializeDateTime(value);
        } else if ("cdate".equals(prefix)) {
            return new DataNodeValueSerializer.CurrentDateTimeValue();
        } else if ("number".equals(prefix)) {
            return DataNodeValueSerializer.deserializeNumber(value);
        } else {
            return null;
        }
    }

    /**
     * Reverses escape with a toggle: two backslashes give one literal backslash, and a backslash
     * followed by r gives a carriage return. A lone backslash before any other char, or at the
     * end, is dropped. For example, backslash, backslash, r decodes to a literal backslash and
     * then r, because the second backslash clears the flag before r is seen.
     */
    private static String unescape(String string) {
        StringBuilder result = new StringBuilder();
        boolean prevBackslash = false;

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            if (c == '\\') {
                prevBackslash = !prevBackslash;

                if (prevBackslash) {
                    continue;
                }
            } else {
                if (c == 'r' && prevBackslash) {
                    prevBackslash = false;

                    result.append("\r");
                    continue;
                }

                prevBackslash = false;
            }

            result.append(c);
        }

        return result.toString();
    }
}
