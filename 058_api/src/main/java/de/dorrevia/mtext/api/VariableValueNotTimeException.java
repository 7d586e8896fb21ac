package de.dorrevia.mtext.api;

/**
 * Description of the exception that comes up when the value of a data binding variable is not a time value
  * Note: The name of the variable will be replaced before the message text is handed to the user
  */
public class VariableValueNotTimeException extends InvalidModelParameterException {    
	
	public VariableValueNotTimeException(String message, String printerName, FormattingErrorLocation[] formattingErrorLocations,
			String modelParameterName) {
		// Only the type marks a non-time value; arguments, modelParameterName included, pass
		// unchanged.
		super(message, printerName, formattingErrorLocations, modelParameterName);
	}

}
