package de.dorrevia.mtext.css;

/**
 * Definition of a filter for CSS group and style builders
 */
public interface Filter {

    /**
     * Filter a CSS style builder.
     *
     * @param builder builder to filter
     * @return filtered CSS style builder
     */
    CssStyleBuilder filter(CssStyleBuilder builder);

    /**
     * Filter a CSS group builder
     *
     * @param builder builder to filter
     * @return filtered CSS group builder
     */
    CssGroupBuilder filter(CssGroupBuilder builder);

}
