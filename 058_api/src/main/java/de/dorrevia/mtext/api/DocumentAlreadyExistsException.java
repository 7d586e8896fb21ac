package de.dorrevia.mtext.api;

/**
 * Exception for a document that already exists.
 */
public class DocumentAlreadyExistsException extends DocumentException
{
	/**
	 * Create a new DocumentAlreadyExistsException with a plain message. This constructor is only
	 * guaranteed to be callable from classes Document<Operation>Listener as well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 **/
	public DocumentAlreadyExistsException( final String message, final Document document )
	{
		super( message, document );
	}


	/**
	 * Create a new DocumentAlreadyExistsException with a plain message. This constructor is to be used
	 * when a document is copied or imported. Thus it can be called from classes Document<Operation>Listener 
	 * as well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message      the message for the exception
	 * @param document     the document for which the error occurred
	 * @param documentName the name of the concerning document
	 **/
	public DocumentAlreadyExistsException( final String message, final Document document,
	                                       final String documentName )
	{
		// The name comes only from documentName, not from the document. A null or empty name
		// leaves getDocumentName() null.
		super( message, document, documentName, null );
	}
}
