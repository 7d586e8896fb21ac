package de.dorrevia.moms.json;

/**
 * Types which can occur in a json structure.
 */
public enum JsonValueType {
    ARRAY,
    BOOLEAN,
    NULL,
    NUMBER,
    OBJECT,
    STRING
}
