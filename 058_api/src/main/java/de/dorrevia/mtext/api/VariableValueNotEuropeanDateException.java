package de.dorrevia.mtext.api;

/**
  * Description of the exception that comes up when the value of a model parameter/design data binding variable is not a value of format "yyyy-mm-dd".
  * This format is RESERVED for internal use only. It is not allowed to pass modelparameters or databinding variables with this (application) format.
  * Meant format for passing a date value is: "yyyy-mm-dd ...a time format...", which is "ISO_8601", "XSD_SCHEMA" or "ISO_NO_TIMEZONE".
  * 
  * Note: The name of the variable will be replaced before the message text is handed to the user
 * 
 */
public class VariableValueNotEuropeanDateException extends InvalidModelParameterException {
    public VariableValueNotEuropeanDateException(String message, String printer, FormattingErrorLocation[] errLocationStack, String modelParameterName) {
        // Only the type distinguishes this date-format violation; all arguments,
        // modelParameterName included, are forwarded unchanged to InvalidModelParameterException.
        super(message, printer, errLocationStack, modelParameterName);
    }
}
