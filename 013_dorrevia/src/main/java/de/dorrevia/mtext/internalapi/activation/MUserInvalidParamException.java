package de.dorrevia.mtext.internalapi.activation;

/**
 * Exception to indicate one or more parameter are not valid.
 */
public class MUserInvalidParamException extends MUserRuntimeException
{
	/**
	 * Exception that is thrown when one or more invalid parameter are detected.
	 * 
	 * @param error - the error message.
	 */
	public MUserInvalidParamException(String error)
	{
		// Checked like every MUserRuntimeException subclass, so callers must catch or declare it.
		super(error);
	}

}
