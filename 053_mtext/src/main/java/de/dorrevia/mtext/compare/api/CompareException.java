package de.dorrevia.mtext.compare.api;

/**
 * Thrown when a comparison can't be configured or run (the comparison service, its comparators,
 * source resolvers and image processors).
 */
public class CompareException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CompareException(String message)
	{
		super(message);
	}

	public CompareException(Throwable cause)
	{
		super(cause);
	}

	public CompareException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
