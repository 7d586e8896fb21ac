package de.dorrevia.mtext.api;

/**
* An unchecked runtime exception related to jobs.
*/
public class JobRuntimeException extends MTextRuntimeException
{

	/**
	 * May be null.
	 */
	private final Job job;

	/**
	* Instantiates a job related runtime exception with the specified message and job.
	* @param anyMessage the message for the exception; may be null
	* @param anyJob the job for which this exception is thrown
	*/
	public JobRuntimeException( String anyMessage, Job anyJob )
	{
		// Goes through MTextRuntimeException(String, Throwable) with null, so the reasons are
		// empty.
		super( anyMessage );
		job = anyJob;
	}

	/**
	* Gets the job for which this exception is thrown or null, if this is undefined
	* @return the job
	*/
	public Job getJob()
	{
		return job;
	}
}
