package de.dorrevia.mtext.api;

/**
  * Description of the exception that comes up when the value of a model parameter/design data binding variable does not contain
  * a date time value.
  * Note: The name of the variable will be replaced before the message text is handed to the user
  * 
 */
public class VariableValueNotDateException extends InvalidModelParameterException {

    public VariableValueNotDateException(String message, String printer, FormattingErrorLocation[] errLocationStack, String modelParameterName) {
        // The type alone marks a non-date value; all arguments, modelParameterName included, are
        // forwarded unchanged.
        super(message, printer, errLocationStack, modelParameterName);
    }
}
