package de.dorrevia.mtext.api;

/**
 * Description of the exception that comes up when the value of a model parameter/design data binding variable does not contain a required value defined at design time.
 * Note: The name of the variable will be replaced before the message text is handed to the user
  */
public class VariableValueNotInListException extends InvalidModelParameterException {    
	
	public VariableValueNotInListException(String message, String printerName, FormattingErrorLocation[] formattingErrorLocations,
			String modelParameterName) {
		// Only the type marks a value outside the design-time list; arguments, the variable name
		// included, are forwarded unchanged.
		super(message, printerName, formattingErrorLocations, modelParameterName);
	}
}
