/*
 * Provides a shared Filter that changes nothing: both filter methods return the same builder they
 * receive, for use where a Filter is required but no rewriting of styles or groups is wanted.
 */
package de.dorrevia.mtext.css.tonic;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.Filter;

/**
 * Utility methods for filters.
 */
public final class Filters {

    /**
     * Constructor.
     */
    private Filters() {
    }

    /**
     * A default filter that performs nothing.
     */
    public static final Filter DEFAULT = new Filter() {
        @Override
        public CssStyleBuilder filter(CssStyleBuilder styleBuilder) {
            return styleBuilder;
        }

        @Override
        public CssGroupBuilder filter(CssGroupBuilder groupBuilder) {
            return groupBuilder;
        }
    };
}
