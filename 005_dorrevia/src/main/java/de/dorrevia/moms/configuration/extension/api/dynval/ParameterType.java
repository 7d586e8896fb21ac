package de.dorrevia.moms.configuration.extension.api.dynval;

/**
 * The type of a parameter MOMS or runtime.
 */
public enum ParameterType {
    /**
     * In the validator's XML, OMS matches "M/OMS-Parameter" and RUNTIME matches
     * "Runtime-Parameter".
     */
    RUNTIME, OMS
}
