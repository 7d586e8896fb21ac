package de.dorrevia.mtext.api;

/**
  * Description of the exception that comes up when the value of a model parameter/design data binding variable is not a printer name.
  * or if the user/client has no permission to print to the requested printer name.
  * Note: The name of the variable will be replaced before the message text is handed to the user
  */
public class VariableValueNotPrinterNameException extends InvalidModelParameterException {    
	
	public VariableValueNotPrinterNameException(String message, String printerName, FormattingErrorLocation[] formattingErrorLocations,
			String modelParameterName) {
		// Covers both an unknown printer name and a missing print permission; all arguments are
		// forwarded unchanged.
		super(message, printerName, formattingErrorLocations, modelParameterName);
	}
}
