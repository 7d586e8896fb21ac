package de.dorrevia.mtext.tonic.data;

/**
 * The data type of a data value.
 */
public enum DataType
{
    /**
     * A text value
     */
    TEXT,

    /**
     * A number value
     */
    NUMBER,

    /**
     * A date/time value
     */
    DATETIME,

    /**
     * A boolean value
     */
    BOOLEAN
}
