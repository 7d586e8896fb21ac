/*
 * Checked exception for a failed initialization, carrying a message and optionally a cause.
 */
package de.dorrevia.mtext.contenthubsupport;

public class ContentHubInitError extends Exception
{
	public ContentHubInitError(String message)
	{
		super(message);
	}
	
	public ContentHubInitError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
