package de.dorrevia.mtext.api;

/**
 * Description of the exception that comes up when the value of a model parameter/design data binding variable is not arithmetic
  * Note: The name of the variable will be replaced before the message text is handed to the user
  */
public class VariableValueNotArithmeticException extends InvalidModelParameterException {    
    
	public VariableValueNotArithmeticException(String message,
			String printerName, FormattingErrorLocation[] formattingErrorLocations,
			String modelParameterName) {
		// Only the type differs; all four arguments, the variable name included, pass unchanged to
		// InvalidModelParameterException.
		super(message, printerName, formattingErrorLocations, modelParameterName);
	}
}
