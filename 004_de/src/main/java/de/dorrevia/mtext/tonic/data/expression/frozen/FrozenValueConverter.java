/*
 * Serializes frozen values to strings and back. Handles are written as "node:" plus their own
 * string form, and other scalars use DataNodeValueConverter for prefix and value. A list uses one
 * escape type, the strongest needed by any element, for all elements, but writes only the first
 * element's prefix. deconvert reads every element back with that one prefix, so a list's elements
 * are decoded as the first element's type.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import de.dorrevia.mtext.tonic.data.serialize.impl.DataNodeValueConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts and deconverts frozen values.
 * <p>
 * A scalar value is serialized as <code>prefix:value</code>, where a {@link DataNodeHandle} uses
 * the prefix <code>node</code> and all other values use the prefixes of
 * {@link DataNodeValueConverter}. Lists and arrays are serialized as
 * <code>list:prefix:value1;value2;...</code> with the prefix of the first element; '\' and ';'
 * inside the elements are escaped by a preceding '\'.
 * </p>
 *
 * @see DataNodeValueConverter
 * @see DataNodeHandle
 */
public class FrozenValueConverter implements Converter<Object> {
    /**
     * The isLast flag lets the callback write the prefix before the first element and ';' only
     * between elements.
     */
    @FunctionalInterface
    private static interface ListAction {
        void perform(int index, Object elem, boolean isLast);
    }

    @Override
    public String convert(Object value) throws SerializationException {
        StringBuilder result = new StringBuilder();

        // A String is not Iterable and primitive arrays such as int[] are not Object[], so both
        // take the scalar branch.
        if (isList(value)) {
            result.append("list:");
            DataNodeValueConverter.StringEscapeType needEscapeValue = getNeedEscapeValue(value);
            // An empty list writes just "list:" with no element prefix, a case deconvert handles.
            forEach(value, (index, elem, isLast) -> {
                if (index == 0)
                    appendPrefix(result, elem, needEscapeValue);
                // Escaping is applied only inside lists, because only list bodies are split at ';'
                // on reading.
                appendValue(result, elem, true, needEscapeValue);
                if (!isLast)
                    result.append(";");
            });
        } else {
            DataNodeValueConverter.StringEscapeType needEscapeValue = DataNodeValueConverter.needEscape(value);
            appendPrefix(result, value, needEscapeValue);
            appendValue(result, value, false , needEscapeValue);
        }

        return result.toString();
    }

    /**
     * Keeps the element escape type that compares highest and stops early once isMax holds. A
     * non-list value keeps NONE.
     */
    private DataNodeValueConverter.StringEscapeType getNeedEscapeValue(Object value) {
        DataNodeValueConverter.StringEscapeType result = DataNodeValueConverter.StringEscapeType.NONE;

        if (value instanceof Iterable<?>) {
            Iterable<?> iterable = (Iterable<?>)value;
            for (Iterator<?> iter = iterable.iterator(); iter.hasNext(); ) {
                Object elem = iter.next();
                DataNodeValueConverter.StringEscapeType elementNeedEscape = DataNodeValueConverter.needEscape(elem);
                if (elementNeedEscape.compare(result) > 0)
                    result = elementNeedEscape;
                if (result.isMax())
                    break;
            }
        }
        else if (value instanceof Object[]) {
            for (Object elem : ((Object[])value)) {
                DataNodeValueConverter.StringEscapeType elementNeedEscape = DataNodeValueConverter.needEscape(elem);
                if (elementNeedEscape.compare(result) > 0)
                    result = elementNeedEscape;
                if (result.isMax())
                    break;
            }
        }
        return result;
    }

    private void forEach(Object value, ListAction func) {
        int index = 0;

        if (value instanceof Iterable<?>) {
            Iterable<?> iterable = (Iterable<?>)value;
            // hasNext() after next() tells whether the element just fetched is the last.
            for (Iterator<?> iter = iterable.iterator(); iter.hasNext(); ++index) {
                func.perform(index, iter.next(), !iter.hasNext());
            }
        }
        else if (value instanceof Object[]) {
            for (Object elem: ((Object[])value)) {
                // True only for the final index, length - 1.
                func.perform(index, elem, index >= ((Object[])value).length-1);
                ++index;
            }
        }
    }

    private void appendPrefix(StringBuilder result, Object element, DataNodeValueConverter.StringEscapeType needEscapeValue) {
        if (element instanceof DataNodeHandle)
            result.append("node:");
        else
            DataNodeValueConverter.appendPrefix(result, element, needEscapeValue);
    }

    private void appendValue(StringBuilder result, Object element, boolean needEscape,
            DataNodeValueConverter.StringEscapeType needEscapeValue) {
        if (element instanceof DataNodeHandle)
            result.append(escape(((DataNodeHandle) element).toString(), needEscape));
        else
            result.append(escape(DataNodeValueConverter.convertValue(element, needEscapeValue), needEscape));
    }

    private Object escape(String string, boolean needEscape) {
        if (needEscape) {
            // Twice the length covers the worst case where every character needs a backslash.
            StringBuilder result = new StringBuilder(string.length() * 2);
            for (int i = 0; i < string.length(); ++i) {
                char c = string.charAt(i);
                // E.g. "a;b\c" becomes "a\;b\\c".
                if (c == '\\' || c == ';')
                    result.append('\\');
                result.append(c);
            }
            return result.toString();
        }
        return string;
    }

    private boolean isList(Object value) {
        if (value instanceof Iterable || value instanceof Object[])
            return true;
        return false;
    }

    private static class ExtractPrefixResult {
        String prefix;
        String value;
    }

    private ExtractPrefixResult extractPrefix(String value) throws SerializationException {
        ExtractPrefixResult result = new ExtractPrefixResult();
        // Splits at the first ':', so the value may hold more colons, e.g. "node:0:1/2" gives
        // prefix "node" and value "0:1/2". No colon, or an empty prefix, throws.
        int idx = value.indexOf(':');
        if (idx <= 0)
            throw new SerializationException("Unexpected data node value: " + value);
        result.prefix = value.substring(0, idx);
        result.value = value.substring(idx+1);
        return result;
    }


    @Override
    public Object deconvert(String convertedValue) throws SerializationException {
        // Null or empty input yields null.
        if (convertedValue != null && !convertedValue.isEmpty()) {
            ExtractPrefixResult prefix = extractPrefix(convertedValue);

            if ("list".equals(prefix.prefix)) {
                List<Object> result = new ArrayList<>();
                // An empty list is serialized without an element prefix
                if (prefix.value.isEmpty())
                    return result;
                // E.g. "list:node:0:1;0:2" gives prefix "node" and body "0:1;0:2", decoded as two
                // handles.
                ExtractPrefixResult typePrefix = extractPrefix(prefix.value);
                String[] values = split(typePrefix.value);
                for (String value : values)
                    result.add(deconvertScalar(typePrefix.prefix, value));
                return result;
            } else
                return deconvertScalar(prefix.prefix, prefix.value);
        }
        return null;
    }

    // Splits at unescaped ';' and removes the escaping backslashes
    private String[] split(String text) {
        // E.g. "a\;b;c\\" gives "a;b" and "c\". A backslash before any other character is dropped,
        // so "\x" gives "x".
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean prevBackslash = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == ';' && !prevBackslash) {
                result.add(current.toString());
                current = new StringBuilder();
            } else {
                if (c == '\\') {
                    prevBackslash = !prevBackslash;
                    if (prevBackslash)
                        continue;
                } else {
                    prevBackslash = false;
                }
                current.append(c);
            }
        }
        // Always adds the last token, so n separators give n + 1 elements and a trailing ';' gives
        // an empty last one.
        result.add(current.toString());
        return result.toArray(new String[result.size()]);
    }

    private Object deconvertScalar(String prefix, String value) throws SerializationException {
        if ("node".equals(prefix))
            return deconvertNode(value);
        else
            return DataNodeValueConverter.deconvert(prefix, value);
    }

    /**
     * Malformed text throws unchecked IllegalArgumentException or NumberFormatException, not
     * SerializationException.
     */
    private DataNodeHandle deconvertNode(String value) {
        return DataNodeHandle.fromString(value);
    }
}
