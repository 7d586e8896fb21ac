package de.dorrevia.mtext.api;

/**
* Occurs, if a job is not terminated.
*/
public final class JobNotTerminatedException extends JobException
{

	/**
	* Instantiates an <code>JobNotTerminatedException</code>.
	* @param anyMessage the message for the exception; may be null
	* @param anyJob the job for which this exception is thrown; may be null
	*/
	public JobNotTerminatedException( String anyMessage, Job anyJob )
	{
		// Checked exception; it carries no reasons.
		super( anyMessage, anyJob );
	}
}
