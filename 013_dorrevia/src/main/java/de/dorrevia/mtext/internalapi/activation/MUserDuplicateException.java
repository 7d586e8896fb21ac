package de.dorrevia.mtext.internalapi.activation;

/**
 * Exception to indicate a duplicate entry is not allowed.
 */
public class MUserDuplicateException extends MUserRuntimeException
{
	/**
	 * Exception that is thrown when a duplicate entry is detected.
	 * 
	 * @param error - the error message.
	 */
	public MUserDuplicateException(String error)
	{
		// Checked, because the base class extends Exception, so callers must catch or declare it.
		super(error);
	}

}
