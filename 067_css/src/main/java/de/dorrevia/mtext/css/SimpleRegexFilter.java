/*
 * Removes matching properties from styles whose whole selector matches selectorPattern. A property
 * is removed when some entry of filters has a key pattern matching its entire name and a value
 * pattern matching its entire value. Group filtering rebuilds the tree recursively, so the builder
 * passed in stays unchanged. Rebuilt styles and groups use SimpleFormatter.DEFAULT rather than the
 * formatter of the builder being filtered. Styles with a non-matching selector are returned as the
 * same object.
 */
package de.dorrevia.mtext.css;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Implementation of {@link Filter} for removing style properties based on regular expressions.
 */
public class SimpleRegexFilter implements Filter {

    private final Pattern selectorPattern;
    private Map<Pattern, Pattern> filters;

    /**
     * Create new simple filter based on regular expressions.
     *
     * @param selectorPattern pattern for the selector name, e.g. <i>p\.filter</i>
     * @param filters         map with pattern for the property name and pattern for the property value
     */
    public SimpleRegexFilter(Pattern selectorPattern, Map<Pattern, Pattern> filters) {
        this.selectorPattern = selectorPattern;
        this.filters = filters;
    }

    @Override
    public CssStyleBuilder filter(CssStyleBuilder builder) {
        // matches() needs the whole selector, so "p\.filter" matches "p.filter" but not "p.filter
        // span".
        if (selectorPattern.matcher(builder.getSelector()).matches()) {
            // check style
            Map<String, String> properties = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> property : builder.getProperties().entrySet()) {
                if (!testProperty(property)) {
                    properties.put(property.getKey(), property.getValue());
                }
            }
            // The copy keeps selector and priority with only the surviving properties; if none
            // survive, SimpleFormatter prints nothing for it.
            CssStyleBuilder newSelector = new CssStyleBuilder(SimpleFormatter.DEFAULT, builder.getSelector(),
                                                              builder.getPriority());
            newSelector.getProperties().putAll(properties);
            return newSelector;
        }
        return builder;
    }

    @Override
    public CssGroupBuilder filter(CssGroupBuilder builder) {
        Map<String, CssStyleBuilder> filteredStyleGroups = new LinkedHashMap<String, CssStyleBuilder>();
        Map<String, CssGroupBuilder> filteredNestedBlocks = new LinkedHashMap<String, CssGroupBuilder>();
        // styles() yields the styles sorted by priority, so the rebuilt map is filled in that
        // order.
        for (CssStyleBuilder styleBuilder : builder.styles()) {
            filteredStyleGroups.put(styleBuilder.getSelector(), filter(styleBuilder));
        }
        for (CssGroupBuilder nestedGroupBuilder : builder.getGroups().values()) {
            filteredNestedBlocks.put(nestedGroupBuilder.getName(), filter(nestedGroupBuilder));
        }
        return new CssGroupBuilder(builder.getName(), builder.getType(), SimpleFormatter.DEFAULT,
                                   filteredStyleGroups, filteredNestedBlocks);
    }

    /**
     * True means the property is dropped. With the filter color to red, "color: red" is removed
     * but "color: red blue" stays, because the value must match in full.
     */
    private boolean testProperty(Map.Entry<String, String> property) {
        for (Map.Entry<Pattern, Pattern> entry : filters.entrySet()) {
            if (entry.getKey().matcher(property.getKey()).matches() && entry.getValue().matcher(
                    property.getValue()).matches()) {
                return true;
            }
        }
        return false;
    }

}
