package de.dorrevia.mtext.api;

/**
 * Runtime exception for operations that need a document with no changes yet.
 */
public class DocumentEditedException extends DocumentRuntimeException
{
	/**
	 * Create a new DocumentEditedException with a plain message. This is thrown, when
	 * a method is only callable for a document, that has not been changed yet.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the exception occurred
	 **/
	public DocumentEditedException( final String message, final Document document )
	{
		super( message, document );
	}
}
