package de.dorrevia.moms.configuration.extension.stack.rest.model;

/**
 * Chooses what happens when a URL parameter's value is null.
 */
public enum QueryParameterNullHandling {
    /**
     * Throw an exception
     */
    ERROR,
    /**
     * Create an empty query parameter without any value
     */
    EMPTY,
    /**
     * Do not add the query parameter to the url
     */
    OMIT;
}
