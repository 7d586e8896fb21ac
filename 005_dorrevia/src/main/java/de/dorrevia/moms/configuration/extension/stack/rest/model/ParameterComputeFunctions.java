/*
 * Maps the single compute function SIZE to and from its configuration string "SIZE".
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

public enum ParameterComputeFunctions {
    SIZE;

    public static ParameterComputeFunctions valueOfConf(String name) {
        // Unknown names return null instead of throwing, while a null name throws
        // NullPointerException from the string switch.
        switch (name) {
            case "SIZE":
                return SIZE;
            default:
                return null;
        }
    }

    public static String toConfValue(ParameterComputeFunctions type) {
        switch (type) {
            case SIZE:
                return "SIZE";
            default:
                return null;
        }
    }
}
