package de.dorrevia.moms.documentprocessor;

/**
 * Checked exception for failed document processor operations; the four constructors mirror those
 * of Exception.
 */
public class DocumentOperationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DocumentOperationException()
	{
	}

	public DocumentOperationException(final String message)
	{
		super(message);
	}

	public DocumentOperationException(final Throwable cause)
	{
		super(cause);
	}

	public DocumentOperationException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
