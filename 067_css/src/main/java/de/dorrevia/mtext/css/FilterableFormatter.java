package de.dorrevia.mtext.css;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Filter to be applied on a CSS formatter before rendering the CSS content.
 */
public class FilterableFormatter implements CssFormatter {

    private final CssFormatter formatter;
    private final Filter filter;

    /**
     * Create a filter for the given formatter.
     *
     * @param formatter formatter to filter
     * @param filter    filter to apply
     */
    public FilterableFormatter(CssFormatter formatter, Filter filter) {
        this.formatter = formatter;
        this.filter = filter;
    }

    /**
     * Filters copies of each top-level group, keyed by name in the original order. It then formats
     * a new builder bound to the wrapped formatter, so that builder's toString renders without
     * filtering again. The original builder is left unchanged.
     */
    @Override
    public String format(CssBuilder builder) {
        Map<String, CssGroupBuilder> filteredGroups = new LinkedHashMap<String, CssGroupBuilder>();
        for (CssGroupBuilder groupBuilder : builder.getStyleGroups().values()) {
            filteredGroups.put(groupBuilder.getName(), filter.filter(groupBuilder));
        }
        return formatter.format(new CssBuilder(formatter, filteredGroups));
    }

    @Override
    public String format(CssGroupBuilder builder) {
        return formatter.format(filter.filter(builder));
    }

    @Override
    public String format(CssStyleBuilder builder) {
        return formatter.format(filter.filter(builder));
    }

}
