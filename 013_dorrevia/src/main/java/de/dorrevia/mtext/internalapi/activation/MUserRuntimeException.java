package de.dorrevia.mtext.internalapi.activation;

/**
 * Basis exception class for all run time exceptions.
 */
public class MUserRuntimeException extends Exception
{
	/**
	 * Basis exception for all run time exceptions.
	 * 
	 * @param error - the error message.
	 */
	public MUserRuntimeException(String error)
	{
		// Extends Exception despite the name, so this and all subclasses are checked exceptions.
		super(error);
	}
}
