package de.dorrevia.moms.configuration.extension.stack.rest.model;

/**
 * Decides whether a single HTTP response code is accepted.
 */
public interface HTTPResponseCodeRangeMatcher {
    /**
     *
     * @param responseCode HTTP response code.
     * @return  true if the HTTP response code is matched by this matcher.
     */
    boolean matches(int responseCode);
}
