package de.dorrevia.mtext.css;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A style with its selector and properties.
 * <br>
 * For the CSS structure:
 * <pre>{@code
 * p.example {
 *     border-color: red;
 *     color: #000000;
 *     font-size: 18px;
 * }
 * }</pre>
 * the style would be
 * <pre>{@code
 * new CssStyleBuilder(formatter, "p.example", 0){{
 *     addProperty("border-color","red");
 *     addProperty("color","#000000");
 *     addProperty("font-size","18px");
 * }}
 * }</pre>
 * or shorter with fluent style
 * <pre>{@code
 * new CssStyleBuilder(formatter, "p.example", 0)
 *     .addProperty("border-color","red")
 *     .addProperty("color","#000000")
 *     .addProperty("font-size","18px");
 * }</pre>
 */
public class CssStyleBuilder {

    /**
     * The formatter for rendering the style. Also used for string representation.
     */
    private final CssFormatter formatter;
    /**
     * The style selector, e.g. <i>p.multiField::before</i>
     */
    private final String selector;
    /**
     * The style properties, e.g. <i>border-color</i>, <i>color</i> and <i>font-size</i>
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    /**
     * Order priority of the styles when rendered (lower value -> first in output).
     */
    private final int mPriority;

    public CssStyleBuilder(CssFormatter formatter, String selector, int priority) {
        this.formatter = formatter;
        this.selector = selector;
        this.mPriority = priority;
    }

    /**
     * Get the selector of the style, e.g. <i>p.multiField::before</i>
     *
     * @return style selector
     */
    public String getSelector() {
        return selector;
    }

    /**
     * Get the properties of the style, e.g. <i>border-color</i>, <i>color</i> and <i>font-size</i>
     *
     * @return map of style properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Get the priority for sorting.
     *
     * @return the priority
     */
    public int getPriority() {
        return mPriority;
    }

    @Override
    public String toString() {
        return formatter.format(this);
    }

    /**
     * Add a property for this style, e.g. <i>border-color: red.</i>
     *
     * @param property name of the property, e.g. <i>border-color</i>
     * @param value    value of the property, e.g. <i>red</i>
     */
    public CssStyleBuilder addProperty(String property, String value) {
        // Overwrites an earlier value of the same property, which keeps its place in the rendered
        // order. A new property is rendered last.
        properties.put(property, value);
        return this;
    }

    /**
     * Append a value to an existing property in this style,
     * e.g.&nbsp;<i>border-color: red blue;</i>.
     * If the property was not already defined, this property definition is added.
     *
     * @param property name of the property, e.g. <i>border-color</i>
     * @param value    value of the property, e.g. <i>red</i>
     */
    public CssStyleBuilder appendValue(String property, String value) {
        // The check is a plain substring test on the whole current value. For example, appending
        // "red" to "red blue" leaves it unchanged.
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
     * Removes the first occurrence of replace together with one following space, then appends
     * value after a single space. For example, replacing "b" with "d" in "a b c": idx 2, len grows
     * to 2 for the space, leaving "a c", and the result is "a c d". If value already occurs,
     * nothing changes. If replace is absent, value is only appended. A missing property is set to
     * value.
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
                // The space is swallowed only when one follows. Removing the last word, as in "a
                // b" replacing "b", leaves "a " and the check below adds no second space, giving
                // "a d".
                if (v.length() > idx + len) {
                    if (v.charAt(idx + len) == ' ')
                        len++;
                }
                v = v.substring(0, idx) + v.substring(idx + len);
            }
            if (v.length() > 0 && !v.endsWith(" ")) {
                v += " ";
            }
            properties.put(property, v + value);
        } else {
            properties.put(property, value);
        }
        return this;
    }

    public static class PriorityComparator implements Comparator<CssStyleBuilder> {

        /**
         * A lower priority sorts first. Equal priorities compare as 0.
         */
        @Override
        public int compare(CssStyleBuilder o1, CssStyleBuilder o2) {
            return o1.mPriority - o2.mPriority;
        }

    }
}
