/*
 * Checked exception that the service layer uses to report failures, built from a message, a cause,
 * or both.
 */
package de.dorrevia.moms.service.client.common;

@SuppressWarnings("serial")
public class MomsServiceException extends Exception
{

	public MomsServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MomsServiceException(String message)
	{
		super(message);
	}

	public MomsServiceException(Throwable cause)
	{
		super(cause);
	}
}
