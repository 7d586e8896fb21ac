package de.dorrevia.mtext.api;

/**
* Occurs when running an operation in a job, that is not activated.
*/
public final class JobNotInProgressException extends JobRuntimeException
{

	/**
	* Instantiates a <code>JobNotInProgessException</code>.
	* @param anyMessage the message for the exception; may be null
	* @param anyJob the job for which this exception is thrown or null, if this is undefined
	*/
	public JobNotInProgressException( String anyMessage, Job anyJob )
	{
		// Unchecked, because it extends JobRuntimeException; callers need not declare it.
		super( anyMessage, anyJob );
	}

}
