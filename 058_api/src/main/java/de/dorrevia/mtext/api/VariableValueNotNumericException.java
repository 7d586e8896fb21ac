package de.dorrevia.mtext.api;

/**
 * Description of the exception that comes up when the value of a model parameter/design data binding variable is not numeric. that means the value contains other characters than 0-9 and "," or "." or "-"
 * Note: The name of the variable will be replaced before the message text is handed to the user
 */
public class VariableValueNotNumericException extends InvalidModelParameterException {    
	
	public VariableValueNotNumericException(String message, String printerName, FormattingErrorLocation[] formattingErrorLocations,
			String modelParameterName) {
		// Arguments pass unchanged; the type alone tells callers the value held characters other
		// than digits, comma, period or minus.
		super(message, printerName, formattingErrorLocations, modelParameterName);
	}
}
