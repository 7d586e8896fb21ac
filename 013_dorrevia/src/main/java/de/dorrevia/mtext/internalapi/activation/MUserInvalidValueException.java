package de.dorrevia.mtext.internalapi.activation;

/**
 * Exception to indicate one or more values are not valid.
 */
public class MUserInvalidValueException extends MUserRuntimeException
{
	
	/**
	 * Exception that is thrown when one or more invalid values are detected.
	 * 
	 * @param error - the error message.
	 */
	public MUserInvalidValueException(String error)
	{
		// Checked like every MUserRuntimeException subclass, so callers must catch or declare it.
		super(error);
	}

}
