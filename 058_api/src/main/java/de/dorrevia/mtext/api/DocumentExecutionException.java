package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception for a failure while running document processing. Every constructor forwards to
 * DocumentException.
 */
public class DocumentExecutionException extends DocumentException
{
	/**
	 * Create a new DocumentExecutionException. This constructor is only guaranteed to be callable 
	 * from classes Document<Operation>Listener as well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param document the document for which the error occurred
	 **/
	public DocumentExecutionException( final Document document )
	{
		// No message, so only the document and its derived name are kept.
		super( document );
	}


	/**
	 * Create a new DocumentExecutionException with a plain message. This constructor is only guaranteed 
	 * to be callable from classes Document<Operation>Listener as well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the exception occurred
	 **/
	public DocumentExecutionException( final String message, final Document document )
	{
		// Message and document.
		super( message, document );
	}


	/**
	 * Create a new DocumentExecutionException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reasons  the collection of throwables which lead to this exception
	 **/
	public DocumentExecutionException( final String message, final Document document, final Collection reasons )
	{
		// With several causes.
		super( message, document, reasons );
	}


	/**
	 * Create a new DocumentExecutionException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reason   the reason that lead to this exception
	 **/
	public DocumentExecutionException( final String message, final Document document,
	                                   final Throwable reason )
	{
		// With a single cause.
		super( message, document, reason );
	}
}
