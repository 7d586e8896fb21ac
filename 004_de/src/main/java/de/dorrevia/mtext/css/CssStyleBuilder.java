/*
 * Holds one CSS rule: a selector, a priority that orders rules inside a group, and an
 * insertion-ordered map of property names to values. Callers set a value, append to it, or swap
 * one part of it, and toString renders the rule through the formatter given at construction.
 */
package de.dorrevia.mtext.css;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CssStyleBuilder {
    public static class PriorityComparator implements Comparator<CssStyleBuilder> {
        @Override
        public int compare(CssStyleBuilder o1, CssStyleBuilder o2) {
            // Negative when o1 has the lower priority, so sorting with this comparator puts low
            // priorities first.
            return o1.mPriority - o2.mPriority;
        }
    }

    private final CssFormatter formatter;

    private final String selector;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final int mPriority;

    public CssStyleBuilder(CssFormatter formatter, String selector, int priority) {
        this.formatter = formatter;
        this.selector = selector;
        mPriority = priority;
    }

    public String getSelector() {
        return selector;
    }

    /**
     * Returns the live map, which the filter fills directly when it builds a copy.
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }

    public int getPriority() {
        return mPriority;
    }

    @Override
    public String toString() {
        return formatter.format(this);
    }

    /**
     * Overwrites any earlier value for the property.
     */
    public CssStyleBuilder addProperty(String property, String value) {
        properties.put(property, value);
        return this;
    }

    /**
     * The duplicate check is a substring test, so appending "b" to "a" gives "a b", but appending
     * "bold" to "bolder" changes nothing.
     */
    public CssStyleBuilder appendValue(String property, String value) {
        String v = properties.get(property);
        if (v != null) {
            if (v.contains(value)) {
                return this;
            }
            properties.put(property, v + " " + value);
        } else {
            properties.put(property, value);
        }
        return this;
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    /**
     * If value already occurs, nothing changes; otherwise the first occurrence of replace and one
     * following space are cut out, then value is appended after a space. E.g. "x y z", replace
     * "y", value "w": idx 2, len grows to 2, leaving "x z", result "x z w".
     */
    public CssStyleBuilder replaceValue(String property, String replace, String value) {
        String v = properties.get(property);
        if (v != null) {
            if (v.contains(value)) {
                return this;
            }
            int idx = v.indexOf(replace);
            if (idx > -1) {
                int len = replace.length();
                if (v.length() > idx + len && v.charAt(idx + len) == ' ') {
                    len++;
                }
                v = v.substring(0, idx) + v.substring(idx + len);
            }

            // Removing the last word leaves a trailing space, as in "x y" becoming "x ", so a
            // second space is not added.
            if (v.length() > 0 && !v.endsWith(" ")) {
                v = v + " ";
            }
            properties.put(property, v + value);
        } else {
            properties.put(property, value);
        }
        return this;
    }
}
