/*
 * Produces a copy of a group tree with selected properties removed. A rule whose whole selector
 * matches the selector pattern is rebuilt without each property whose name and value both fully
 * match one key/value pair of the filter map; other rules are passed through as the same object.
 * Groups are rebuilt recursively with their filtered rules and nested groups, keeping names and
 * types.
 */
package de.dorrevia.mtext.css;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SimpleRegexFilter implements Filter {
    private final Pattern selectorPattern;
    private Map<Pattern, Pattern> filters;

    public SimpleRegexFilter(Pattern selectorPattern, Map<Pattern, Pattern> filters) {
        this.selectorPattern = selectorPattern;
        this.filters = filters;
    }

    @Override
    public CssStyleBuilder filter(CssStyleBuilder styleBuilder) {
        if (selectorPattern.matcher(styleBuilder.getSelector()).matches()) {
            Map<String, String> properties = new LinkedHashMap<>();
            for (Map.Entry<String, String> property : styleBuilder.getProperties().entrySet()) {
                if (!testProperty(property)) {
                    properties.put(property.getKey(), property.getValue());
                }
            }
            // Copies use SimpleFormatter.DEFAULT rather than the source rule's formatter, so their
            // toString output has the default indentation.
            CssStyleBuilder newSelector = new CssStyleBuilder(SimpleFormatter.DEFAULT, styleBuilder.getSelector(), styleBuilder.getPriority());
            newSelector.getProperties().putAll(properties);
            return newSelector;
        } else {
            return styleBuilder;
        }
    }

    @Override
    public CssGroupBuilder filter(CssGroupBuilder groupBuilder) {
        Map<String, CssStyleBuilder> filteredStyleGroups = new LinkedHashMap<>();
        Map<String, CssGroupBuilder> filteredNestedBlocks = new LinkedHashMap<>();

        // styles() yields priority order, so the new map is in that order rather than insertion
        // order; each rule keeps its priority.
        for (CssStyleBuilder styleBuilder : groupBuilder.styles()) {
            filteredStyleGroups.put(styleBuilder.getSelector(), filter(styleBuilder));
        }

        for (CssGroupBuilder nestedGroupBuilder : groupBuilder.getGroups().values()) {
            filteredNestedBlocks.put(nestedGroupBuilder.getName(), filter(nestedGroupBuilder));
        }

        return new CssGroupBuilder(groupBuilder.getName(), groupBuilder.getType(), SimpleFormatter.DEFAULT, filteredStyleGroups, filteredNestedBlocks);
    }

    /**
     * True when some pair matches both the name and the value; matches() requires the whole string
     * to fit, not a part of it.
     */
    private boolean testProperty(Map.Entry<String, String> property) {
        for (Map.Entry<Pattern, Pattern> entry : filters.entrySet()) {
            if (entry.getKey().matcher(property.getKey()).matches()
                && entry.getValue().matcher(property.getValue()).matches()) {
                return true;
            }
        }
        return false;
    }
}
