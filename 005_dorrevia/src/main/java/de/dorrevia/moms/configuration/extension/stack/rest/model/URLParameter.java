/*
 * A ConfigurationParameter for URL values that adds a URL-encoding flag and a
 * QueryParameterNullHandling choice. Both are final, and both constructors pass false for
 * persistResource.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

import de.dorrevia.moms.configuration.extension.stack.ParameterType;

public class URLParameter extends ConfigurationParameter {
    private final QueryParameterNullHandling nullHandling;
    private final boolean shouldApplyUrlEncoding;

    /**
     * Simple constructor for the common case that you just need a runtime parameter
     */
    public URLParameter(String name) {
        // The one-argument form defaults to ParameterType.RUNTIME, URL encoding on and ERROR null
        // handling, so a name alone gives an encoded runtime parameter.
        super(ParameterType.RUNTIME, name, false);

        shouldApplyUrlEncoding = true;
        nullHandling = QueryParameterNullHandling.ERROR;
    }

    public URLParameter(ParameterType parameterType, String parameterNameOrResourceNameOrConstantValue,
                        boolean shouldApplyUrlEncoding, QueryParameterNullHandling nullHandling) {
        super(parameterType, parameterNameOrResourceNameOrConstantValue, false);
        this.shouldApplyUrlEncoding = shouldApplyUrlEncoding;
        this.nullHandling = nullHandling;
    }

    public boolean shouldApplyUrlEncoding() {
        return shouldApplyUrlEncoding;
    }

    public QueryParameterNullHandling getNullHandling() {
        return nullHandling;
    }
}
