package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * The special exception thrown by the document save methods, when the document information
 * have changed on the server since the document has been opened the last time.
 *
 **/
public final class DocumentChangedException extends DocumentException 
{
	/**
	 * Constructor to create a new DocumentChangedException with a plain message. 
	 * In addition also the document is specified for which the exception occurred.
	 *
	 * @param message	the message for the exception
	 * @param document	the document for which the exception occured
	 **/
	public DocumentChangedException( final String message, final Document document ) 
	{
		// The document is dereferenced on the next line, so this constructor needs a non-null
		// document.
		super( message, document );
		DocumentInformation docInfo = document.getDocumentInformation();
		if( docInfo != null ) {
			// Stores the bare document name, while the superclass keeps the qualified name.
			mDocumentName = docInfo.getDocumentName();
			mFolderName = docInfo.getFolder().getQualifiedName();
		} else {
			// Without document information both names stay null and toString adds nothing for
			// them.
			mDocumentName = null;
			mFolderName = null;
		}
	}


        /**
         * Constructor to create a new DocumentChangedException with a plain message.
         * In addition also the document and folder names are specified for which the exception occurred.
         *
         * @param message       the message for the exception
         * @param documentName  the name of the document for which the exception occured
         * @param folderName    the name of the folder of the document
         **/
        public DocumentChangedException( final String message, final String documentName, final String folderName ) 
        {
                // No document is attached, so the names come only from the arguments.
                super( message, (Document) null );
                mDocumentName = documentName;
                mFolderName = folderName;
        }


	/**
	 * Constructor to create a new DocumentChangedException with a plain message.
	 * In addition also the document and folder names are specified for which the exception occured.
	 * 
	 * @param message	the message for the exception
	 * @param documentName	the name of the document for which the exception occured
	 * @param folderName	the name of the folder of the document
	 * @param reason	the reason that lead to the exception
	 **/
	public DocumentChangedException( final String message, final String documentName, 
	                                 final String folderName, final Throwable reason ) 
	{
		// Same as above, and the cause is kept by the superclass.
		super( message, (Document) null, reason );
		mDocumentName = documentName;
		mFolderName = folderName;
	}


        /**
         * Constructor to create a new DocumentChangedException with a plain message.
         * In addition also the document and folder names are specified for which the exception occured.
         *
         * @param message	the message for the exception
         * @param documentName	the name of the document for which the exception occured
         * @param folderName	the name of the folder of the document
         * @param reasons	the collection of throwables which lead to the exception
         **/
        public DocumentChangedException( final String message,  final String documentName, 
	                                 final String folderName, final Collection reasons ) 
        {
                // Same as above with several causes.
                super( message, (Document) null, reasons );
                mDocumentName = documentName;
		mFolderName = folderName;
        }


	/**
	 * Overrides the inherited getter and returns the name stored here instead of the one derived
	 * by DocumentException.
	 */
	public String getDocumentName() {
		return mDocumentName;
	}


        public String getFolderName() {
                return mFolderName;
        }


	/**
	 * Names are appended only when non-null, for example "... in document a folder b".
	 */
	public String toString()
	{
		String s = "";
		s = super.toString();
		if( mDocumentName != null ) {
			s += " in document " + getDocumentName();
		}
		if( mFolderName != null ) {
			s += " folder " + getFolderName();
		}
		return s;	
	}


	private final String mDocumentName;
	private final String mFolderName;
}
