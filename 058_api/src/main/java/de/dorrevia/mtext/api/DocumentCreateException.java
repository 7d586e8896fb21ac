package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception for a failed document creation. The name is derived from the document when possible.
 */
public class DocumentCreateException extends DocumentException
{
	/**
	 * Create a new DocumentCreateException with a plain message. This constructor is only
	 * guaranteed to be callable from classes Document<Operation>Listener as well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 **/
	public DocumentCreateException( final String message, final Document document )
	{
		// Message and document only.
		super( message, document );
	}


	/**
	 * Create a new DocumentCreateException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reason   the reason that lead to this exception
	 **/
	public DocumentCreateException( final String message, final Document document, final Throwable reason )
	{
		// With a single cause.
		super( message, document, reason );
	}


	/**
	 * Create a new DocumentCreateException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reasons  the collection of throwables which lead to this exception
	 **/
	public DocumentCreateException( final String message, final Document document, final Collection reasons )
	{
		// With several causes.
		super( message, document, reasons );
	}
}
