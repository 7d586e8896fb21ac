/*
 * Converts a data node value to and from a "prefix:value" string, where the prefix names the value
 * kind. convert first decides an escape type with needEscape, then writes the prefix and the value
 * serialized by DataNodeValueSerializer, escaped to match. A string containing a character outside
 * the XML character ranges becomes base64 of its UTF-8 bytes, a string containing a carriage
 * return is backslash-escaped, and any other value is written plainly. deconvert splits at the
 * first colon and dispatches on the prefix to undo the matching step.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.util.Base64;

import java.nio.charset.Charset;
import java.util.Date;

/**
 * Converter class for serialization of a data node value.
 */
public class DataNodeValueConverter implements Converter {

    /**
     * UTF-8 is used both to encode base64 strings and to decode them, so both directions must keep
     * using the same charset.
     */
    public static final Charset DEFAULT_ENCODING = Charset.forName("UTF-8");

    /*
    Set of valid CDATA characters according to the XML specification:

    // any Unicode character, excluding the surrogate blocks, FFFE, and FFFF.
	Char	   ::=   	#x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
     */
    public static boolean isValidCDATAchar(char c) {
        // The check works on single UTF-16 code units. Surrogate units from 0xD800 to 0xDFFF fall
        // outside every range, so any supplementary character counts as invalid. For example, tab
        // returns true, 0x01 returns false, and 0xFFFE returns false.
        if (c != 0x9 && c != 0xA && c != 0xD && // #x9 | #xA | #xD |
            !(c >= 0x20 && c <= 0xD7FF) && // [#x20-#xD7FF]
            !(c >= 0xE000 && c <= 0xFFFD)) { // [#xE000-#xFFFD]
            return false;
        }
        return true;
    }

    public static StringEscapeType needEscape(Object value) {
        // Non-string values always stay NONE.
        StringEscapeType result = StringEscapeType.NONE;

        if (value instanceof String) {
            String valueStr = (String)value;
            int size = valueStr.length();

            // The first invalid character forces BASE64 and stops the scan. A carriage return only
            // sets ESCAPE, so a later invalid character can still raise the result. For example,
            // "a\rb" gives ESCAPE, while "a\r" followed by 0x01 gives BASE64.
            for (int i = 0; i < size; i++) {
                char c = valueStr.charAt(i);
                if (!isValidCDATAchar(c)) {
                    result = StringEscapeType.BASE64;
                    break;
                } else if (c == '\r') {
                    result = StringEscapeType.ESCAPE;
                }
            }
        }

        return result;
    }

    private static String escape(String string) {
        // The capacity is doubled because each character can grow to at most two characters.
        StringBuilder result = new StringBuilder(string.length() * 2);

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            // A carriage return becomes backslash plus 'r', and every literal backslash is
            // doubled. This keeps a real backslash-r in the text distinct: the text backslash,r is
            // written as backslash,backslash,r.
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

    /*
    Converts the specified object to a string representation.
    The type of the data value is prefixed at the beginning, e.g. "bool:true" or "number:3".
     */
    @Override
    public String convert(Object value) throws SerializationException {
        StringBuilder result = new StringBuilder();

        // The escape type is computed once and used for both the prefix and the body, so "escstr:"
        // or "base64str:" always matches how the body was encoded.
        StringEscapeType needEscapeValue = needEscape(value);
        appendPrefix(result, value, needEscapeValue);
        result.append(convertValue(value, needEscapeValue));

        return result.toString();
    }

    public static String convertValue(Object value, StringEscapeType escapeType) {
        String serialize = DataNodeValueSerializer.serialize(value);
        switch (escapeType) {
            case NONE:
                return serialize;

            case ESCAPE:
                // escape string
                return escape(serialize);

            case BASE64: {
                // Base64 is applied to the UTF-8 bytes of the serialized text, not to the raw
                // value.
                byte[] bytes = serialize.getBytes(DEFAULT_ENCODING);
                return Base64.encode(bytes);
            }

            // No current enum constant reaches this branch; it keeps the switch returning a value.
            default:
                return serialize;
        }
    }

    /**
     * Any value that is not a Boolean, String, Date, CurrentDateTimeValue or Number gets no
     * prefix, while deconvert requires a non-empty prefix before the first colon.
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

    /*
    De-converts an object from the serialized string representation.
    The data type is parsed from the beginning of the string, e.g. "bool:true".
    A value without prefix is rejected, otherwise the prefix is
    removed and the remaining string is deserialized according to the prefix.
     */
    @Override
    public Object deconvert(String convertedValue) throws SerializationException {
        // A null or empty string reads back as null rather than raising an error.
        if (convertedValue == null || convertedValue.isEmpty()) {
            return null;
        }

        // The value is split only at the first colon, so later colons stay in the value:
        // "string:a:b" gives prefix "string" and value "a:b". A check of idx <= 0 rejects both a
        // missing colon (-1) and an empty prefix such as ":x" (0).
        int idx = convertedValue.indexOf(':');
        if (idx <= 0) {
            throw new SerializationException("Unexpected data node value: " + convertedValue);
        }

        String prefix = convertedValue.substring(0, idx);
        String value = convertedValue.substring(idx + 1);

        return deconvert(prefix, value);
    }

    /**
     * An unrecognised prefix returns null instead of throwing. "cdate" ignores its value part and
     * always yields a new CurrentDateTimeValue.
     */
    public static Object deconvert(String prefix, String value) {
        if ("bool".equals(prefix)) {
            return DataNodeValueSerializer.deserializeBoolean(value);
        } else if ("string".equals(prefix)) {
            return value;
        } else if ("escstr".equals(prefix)) {
            return unescape(value);
        } else if ("base64str".equals(prefix)) {
            byte[] decode = Base64.decode(value);
            return new String(decode, DEFAULT_ENCODING);
        } else if ("date".equals(prefix)) {
            return DataNodeValueSerializer.deserializeDateTime(value);
        } else if ("cdate".equals(prefix)) {
            return new DataNodeValueSerializer.CurrentDateTimeValue();
        } else if ("number".equals(prefix)) {
            return DataNodeValueSerializer.deserializeNumber(value);
        }

        // in other cases return null
        return null;
    }

    /**
     * A backslash toggles prevBackslash; the first of a pair is skipped and the second is kept. A
     * backslash followed by 'r' becomes a carriage return. Traces: backslash,backslash,r gives
     * backslash,r; backslash,r gives a carriage return; backslash followed by any other character
     * drops the backslash.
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
            } else if (c == 'r' && prevBackslash) {
                prevBackslash = false;
                result.append("\r");
                continue;
            } else {
                prevBackslash = false;
            }

            result.append(c);
        }

        return result.toString();
    }

    /**
     * Constants run from weakest to strongest escaping. compare returns the ordinal difference, so
     * NONE.compare(BASE64) is -2, and isMax is true only for BASE64.
     */
    public enum StringEscapeType {
        NONE,
        ESCAPE,
        BASE64;

        public int compare(StringEscapeType other) {
            return ordinal() - other.ordinal();
        }

        public boolean isMax() {
            return this == BASE64;
        }
    }
}
