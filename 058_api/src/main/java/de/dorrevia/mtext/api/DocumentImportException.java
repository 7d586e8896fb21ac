package de.dorrevia.mtext.api;

import java.util.Collection;

public class DocumentImportException extends DocumentException
{
	public DocumentImportException( final String message )
	{
		// The null binds to the (String, Document) constructor, so getDocument() and
		// getDocumentName() return null.
		super( message, null );
	}


	/**
	 * Create a new DocumentImportException with a plain message. This constructor is only
	 * guaranteed to be callable from classes Document<Operation>Listener as well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 **/
	public DocumentImportException( final String message, final Document document )
	{
		super( message, document );
	}


	/**
	 * Create a new DocumentImportException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reason   the reason that lead to this exception
	 **/
	public DocumentImportException( final String message, final Document document,
	                                final Throwable reason )
	{
		super( message, document, reason );
	}


	/**
	 * Create a new DocumentImportException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reasons  the collection of throwables which lead to this exception
	 **/
	public DocumentImportException( final String message, final Document document,
	                                final Collection reasons )
	{
		super( message, document, reasons );
	}
}
