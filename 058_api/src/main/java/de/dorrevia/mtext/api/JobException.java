package de.dorrevia.mtext.api;

import java.util.Collection;

/**
* An exception related to jobs.
*/
public class JobException extends MTextException
{

	/**
	 * May be null; the three-argument constructor documents null as allowed, and this class never
	 * checks it.
	 */
	private final Job job;

	/**
	* Instantiates a job related exception with the specified message and job.
	* @param anyMessage the message for the exception; may be null
	* @param anyJob the job for which this exception is thrown
	*/
	public JobException( String anyMessage, Job anyJob )
	{
		// Goes through MTextException(String, Throwable) with a null reason, so the reasons are
		// empty.
		super( anyMessage );
		this.job = anyJob;
	}

	/**
	* Instantiates a job related exception with the specified message, job and reasons.
	* @param anyMessage the message for the exception; may be null
	* @param anyJob the job for which this exception is thrown; may be null
	* @param anyReasons a collection of reasons; may be null
	*/
	public JobException( String anyMessage, Job anyJob, Collection anyReasons )
	{
		// The reasons collection is wrapped, not copied, so later changes to it show through
		// getReasons.
		super( anyMessage, anyReasons );
		job = anyJob;
	}

	/**
	* Gets the job for which this exception is thrown or null, if this is undefined.
	* @return the job 
	*/
	public Job getJob()
	{
		// May return null.
		return job;
	}

}
