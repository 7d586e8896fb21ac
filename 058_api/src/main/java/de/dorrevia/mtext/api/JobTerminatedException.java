package de.dorrevia.mtext.api;

/**
* Occurs when trying to operate a terminated job.
*/
public class JobTerminatedException extends JobRuntimeException
{

	/**
	* Instantiates a <code>JobTerminatedException</code>.
	* @param anyMessage the message for the exception; may be null
	* @param anyJob the job for which this exception is thrown or null, if this is undefined
	*/
	public JobTerminatedException( String anyMessage, Job anyJob )
	{
		// Unchecked; the class is not final, so it may be subclassed.
		super( anyMessage, anyJob );
	}

}
