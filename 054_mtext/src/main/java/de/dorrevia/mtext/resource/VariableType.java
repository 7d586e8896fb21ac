/*
 * Kinds of value a variable can hold, including dates, times and printer names.
 */
package de.dorrevia.mtext.resource;

public enum VariableType
{
    String,
    Boolean,
    Integer,
    Float,
    Date,
    EDate,
    PrinterName,
    Enumeration,
    Time;
}
