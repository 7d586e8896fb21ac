package de.dorrevia.mtext.api;

/**
 * Runtime exception for calls on a document that is already closed.
 */
public final class DocumentClosedException extends DocumentRuntimeException
{
	/**
	 * Create a new DocumentClosedException with a plain message.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the exception occurred
	 **/
	public DocumentClosedException( final String message, final Document document )
	{
		super( message, document );
	}
}
