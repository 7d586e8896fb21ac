package de.dorrevia.notifications.client;

/**
 * A notification could not be sent: the sender could not connect or write.
 */
public class SenderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SenderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
