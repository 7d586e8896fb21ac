package de.dorrevia.mtext.api;

/**
* Occurs when starting a job, that is already active.
*/
public final class JobInProgressException extends JobException
{

	/**
	 * Fixes the serialized form's version, so a change to the class does not by itself break
	 * deserialization of older instances.
	 */
	private static final long serialVersionUID = 4323053936693577252L;

	/**
	* Instantiates a job in progress exception.
	* @param anyMessage the message for the exception; may be null
	* @param anyJob the job for which this exception is thrown; may be null
	*/
	public JobInProgressException( String anyMessage, Job anyJob )
	{
		// Checked exception, unlike JobNotInProgressException.
		super( anyMessage, anyJob );
	}
}
