/*
 * Checked exception for factory failures, providing the four usual Exception constructors for
 * message and cause combinations, so callers must catch or declare it.
 */
package de.dorrevia.moms.documentprocessor;

public class DocumentProcessorFactoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DocumentProcessorFactoryException()
	{
	}

	public DocumentProcessorFactoryException(final String message)
	{
		super(message);
	}

	public DocumentProcessorFactoryException(final Throwable cause)
	{
		super(cause);
	}

	public DocumentProcessorFactoryException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
