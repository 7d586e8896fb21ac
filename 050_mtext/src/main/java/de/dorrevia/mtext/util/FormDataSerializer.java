/*
 * Encodes an ordered list of name/value pairs as one string and parses it back. The text starts
 * with the marker "fd1", and each name and value follows its own comma, with any comma or
 * apostrophe inside them preceded by an apostrophe. serialize feeds every element to a
 * ValueSerializer, which escapes while appending, and deserialize walks the characters,
 * alternating between collecting a name and a value.
 */
package de.dorrevia.mtext.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class to serialize Form data as string.
 */
public class FormDataSerializer {

    public static final String PREFIX = "fd1"; //$NON-NLS-1$

    private FormDataSerializer() {
    }

    /**
     * Null or empty input yields an immutable empty list, while any other text must start with the
     * marker or an IllegalArgumentException is thrown.
     */
    public static List<FormDataElement> deserialize(CharSequence value) {
        if (value == null || value.length() == 0) {
            return Collections.emptyList();
        }
        ArrayList<FormDataElement> result = new ArrayList<FormDataElement>();
        for (int i = 0; i < PREFIX.length(); i++) {
            if (i >= value.length() || value.charAt(i) != PREFIX.charAt(i)) {
                throw new IllegalArgumentException();
            }
        }
        // Exactly the marker (3 = PREFIX.length()) is what an empty list serializes to.
        if (value.length() == 3) {
            return result;
        }
        if (value.charAt(3) != ',') {
            throw new IllegalArgumentException();
        }
        StringBuilder s = new StringBuilder();
        String key = null;
        // Each unescaped comma closes a field: the first becomes the key, the second completes a
        // pair. For example, "fd1,x',y,it''s" gives the name "x,y" and the value "it's".
        for (int i = 4; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case ',':
                if (key == null) {
                    key = s.toString();
                } else {
                    result.add(new FormDataElement(key, s.toString()));
                    key = null;
                }
                s.setLength(0);
                break;
            case '\'':
                // An apostrophe as the last character has nothing to escape, so the input is
                // rejected.
                if (i + 1 == value.length()) {
                    throw new IllegalArgumentException();
                }
                s.append(value.charAt(i + 1));
                i++;
                break;
            default:
                s.append(c);
                break;
            }
        }
        // The last value has no closing comma, so the pending pair is added here.
        if (key != null) {
            result.add(new FormDataElement(key, s.toString()));
        }
        return result;
    }

    public static String serialize(List<FormDataElement> data) {
        ValueSerializer serializer = new ValueSerializer();

        for (FormDataElement e : data) {
            serializer.append(e.getName(), e.getValue());
        }

        return serializer.getResult();
    }

    public static class ValueSerializer {
        private final StringBuilder mResult = new StringBuilder();

        public ValueSerializer() {
            mResult.append(PREFIX);
        }

        /**
         * Names and values must be non-null because value.length() is read.
         */
        private void append(String value) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                case ',':
                    mResult.append("\',"); //$NON-NLS-1$
                    break;
                case '\'':
                    mResult.append("\'\'"); //$NON-NLS-1$
                    break;
                default:
                    mResult.append(c);
                }
            }
        }

        public void append(String name, String value) {
            mResult.append(',');
            append(name);
            mResult.append(',');
            append(value);
        }

        public String getResult() {
            return mResult.toString();
        }
    }
}
