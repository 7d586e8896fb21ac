/*
 * Immutable value that combines a ParameterType, one string and a persistResource flag. All three
 * are final and set only by the constructor. HeaderParameter and URLParameter extend it and always
 * pass false for the flag.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

import de.dorrevia.moms.configuration.extension.stack.ParameterType;

public class ConfigurationParameter {
    private final String parameterNameOrResourceNameOrConstantValue;
    private final ParameterType parameterType;
    private final boolean persistResource;

    public ConfigurationParameter(ParameterType parameterType, String parameterNameOrResourceNameOrConstantValue, boolean persistResource) {
        this.parameterType = parameterType;
        this.parameterNameOrResourceNameOrConstantValue = parameterNameOrResourceNameOrConstantValue;
        this.persistResource = persistResource;
    }

    public String getParameterNameOrResourceNameOrConstantValue() {
        return parameterNameOrResourceNameOrConstantValue;
    }

    public ParameterType getParameterType() {
        return parameterType;
    }

    /**
     * Returns the flag fixed at construction, which is false for every HeaderParameter and
     * URLParameter.
     */
    public boolean doPersistResource() {
        return persistResource;
    }
}
