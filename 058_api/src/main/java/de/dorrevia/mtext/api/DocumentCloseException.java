package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception raised while closing a document. Every constructor passes the document on, so the
 * superclass derives its name.
 */
public class DocumentCloseException extends DocumentException
{
	/**
	 * Create a new DocumentCloseException with a plain message. This constructor is only
	 * guaranteed to be callable from classes Document<Operation>Listener as well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 **/
	public DocumentCloseException( final String message, final Document document )
	{
		// The name is derived from the document when possible.
		super( message, document );
	}


	/**
	 * Create a new DocumentCloseException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reason   the reason that lead to this exception
	 **/
	public DocumentCloseException( final String message, final Document document, final Throwable reason )
	{
		// Same as above, with a single cause.
		super( message, document, reason );
	}


	/**
	 * Create a new DocumentCloseException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reasons  the collection of throwables which lead to this exception
	 **/
	public DocumentCloseException( final String message, final Document document, final Collection reasons )
	{
		// Same as above, with several causes.
		super( message, document, reasons );
	}
}
