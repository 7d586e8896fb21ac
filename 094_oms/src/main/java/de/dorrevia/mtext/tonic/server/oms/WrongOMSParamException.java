package de.dorrevia.mtext.tonic.server.oms;

/**
 * thrown if some parameters do not match the expectation
 */
public class WrongOMSParamException extends RuntimeException
{
	/**
	 * Lets callers report which input field was rejected, for example "Target.medium".
	 */
	private String mParamName;


	/**
	 * creates instance with message about wrong parameterName
	 * 
	 * @param message the error message
	 * @param paramName the name of the wrong parameter
	 */
	public WrongOMSParamException(String message, String paramName)
	{
		super(message);
		mParamName = paramName;
	}

	/**
	 * @return the name of the wrong parameter
	 */
	public String getParamName()
	{
		return mParamName;
	}
}
