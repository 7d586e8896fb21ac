package de.dorrevia.mtext.api;

import java.util.Collection;

/**
* Thrown, if an error during job execution occurs.
*/
public final class JobExecutionException extends JobException
{

	/**
	* Instantiates the job execution exception.
	* @param anyMessage the message for the exception; may be null
	* @param anyJob the job for which this exception is thrown; may be null
	* @param anyExceptions a collection of reasons; may be null
	*/
	public JobExecutionException(
		String anyMessage, Job anyJob, Collection anyExceptions )
	{
		// The collection becomes a live read-only view, and the cause stays unset.
		super( anyMessage, anyJob, anyExceptions );
	}

	/**
	* Overwritten from base class <code>JobException</code>.
	*/
	public String toString()
	{
		// Delegates to MTextException.toString, which lists each reason on its own line.
		return super.toString();
	}
}
