package de.dorrevia.mtext.api;

/**
  * Description of the exception that comes up when the value of a model parameter/design data binding variable is empty, which is not allowed.
  * Note: The name of the variable will be replaced before the message text is handed to the user
 * 
 */
public class VariableValueEmptyException extends InvalidModelParameterException {

    public VariableValueEmptyException(String message, String printer, FormattingErrorLocation[] errLocationStack, String modelParameterName) {
        // Adds nothing of its own; modelParameterName identifies the empty variable for
        // InvalidModelParameterException.
        super(message, printer, errLocationStack, modelParameterName);
    }
}
