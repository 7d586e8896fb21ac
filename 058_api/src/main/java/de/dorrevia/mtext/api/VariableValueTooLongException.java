/*
 * Signals a variable value that is too long, passing message, printer, trace locations and
 * variable name unchanged to the superclass.
 */
package de.dorrevia.mtext.api;

public class VariableValueTooLongException
    extends InvalidModelParameterException
{
    public VariableValueTooLongException (String message, String printer, FormattingErrorLocation[] traceInfo, String varWithTooLongValue)
    {
        super (message, printer, traceInfo, varWithTooLongValue);
    }
}
