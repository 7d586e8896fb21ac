package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Base exception for document errors. It keeps the document, if any, and a name fixed when the
 * exception is built.
 */
public class DocumentException extends MTextException
{
	/**
	 * An explicit non-empty name wins. Otherwise the document's qualified name is used, and null
	 * comes back when there is no document or its information cannot be read.
	 */
	private static String initName( final Document document, final String documentName )
	{
		// An empty string counts as no name.
		if ( documentName != null && !documentName.isEmpty() ) {
			return documentName;
		}
		
		if( document != null ) {
			try {
				final DocumentInformation documentInformation= document.getDocumentInformation();
				// The name is read once here. A later rename or close of the document does not
				// change it.
				return documentInformation.getQualifiedDocumentName();
			} catch ( final MTextRuntimeException ignore ) {
				// can't get name (although not null) ; document is already closed/can't be used
			}
		}
		// Null when neither a usable name nor a document is given.
		return null;
	}


	/**
	 * Create a new DocumentException.
	 *
	 * @param document the document
	 **/
	public DocumentException( final Document document )
	{
		// The name is derived from the document, and is null when the document is null or
		// unusable.
		super();
		mDocument = document;
		mDocumentName = initName( document, null );
	}


	/**
	 * Create a new DocumentException with a plain message. This constructor is
	 * only guaranteed to be callable from classes Document<Operation>Listener
	 * as well as subclasses. M-Text clients should generally not call this
	 * constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 **/
	public DocumentException( final String message, final Document document )
	{
		super( message );
		mDocument = document;
		mDocumentName = initName( document, null );
	}


	/**
	 * Create a new DocumentException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reasons  the collection of throwables which lead to this exception
	 **/
	public DocumentException( final String message, final Document document, final Collection reasons )
	{
		super( message, reasons );
		mDocument = document;
		mDocumentName = initName( document, null );
	}


	/**
	 * Create a new DocumentException with a plain message and the cause of it. This constructor is
	 * only guaranteed to be callable from classes Document<Operation>Listener
	 * as well as subclasses. M-Text clients should generally not call this
	 * constructor.
	 *
	 * @param message  the message for the exception
	 * @param document the document for which the error occurred
	 * @param reason   the reason that lead to this exception
	 **/
	public DocumentException( final String message, final Document document, final Throwable reason )
	{
		super( message, reason );
		mDocument = document;
		mDocumentName = initName( document, null );
	}


	/**
	 * Create a new DocumentException with a plain message. This constructor is to be used,
	 * when the information of the document object is already deleted. This is only thrown, when
	 * the only information about a document is stored inside this exception object.
	 * @param message		the message for the exception
	 * @param document		the document for which the error occurred
	 * @param documentName	the name of the concerning document
	 * @param reason   the reason that lead to this exception
	 **/
	public DocumentException( final String message, final Document document, 
			final String documentName, final Throwable reason )
	{
		super( message, reason );
		mDocument = document;
		// The document is not consulted for the name, even if one is given. The name comes only
		// from documentName.
		mDocumentName = initName( null, documentName );
	}


	/**
	 * Return the document for which the exception occurred null if none is associated
	 * with this exception
	 *
	 * @return the document or null
	 **/
	public Document getDocument()
	{
		return mDocument;
	}


	/**
	 * Return the document name for which the exception occurred.
	 *
	 * @return the document name or null if none is associated with this exception
	 **/
	public String getDocumentName()
	{
		return mDocumentName;
	}


	public String toString()
	{
		// The document text is appended only when a document is attached, followed by a line
		// break.
		String s = super.toString();
		if ( getDocument() != null ) {
			s += " in " + getDocument().toString() + "\n"; 
		}
		return s;
	}


	private final Document mDocument;
	private final String   mDocumentName;
}
