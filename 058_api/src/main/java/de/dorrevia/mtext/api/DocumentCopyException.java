package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception for a failed document copy. It is identified by names only, and no Document object is
 * attached.
 */
public class DocumentCopyException extends DocumentException
{
        /**
         * Create a new DocumentCopyException with a plain message.
         * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
         * well as subclasses.
         * M-Text clients should generally not call this constructor.
         *
         * @param message      the message for the exception
         * @param documentName the name of the document for which the error occurred
         * @param folderName   the name of the folder of the document
         **/
        public DocumentCopyException( final String message, final String documentName,
                                      final String folderName )
        {
                // With no document, getDocument() is null and the inherited name stays null. Names
                // come from the fields below.
                super( message, (Document) null );
                mDocumentName = documentName;
                mFolderName = folderName;
        }


	/**
	 * Create a new DocumentCopyException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message      the message for the exception
	 * @param documentName the name of the document for which the error occurred
	 * @param folderName   the name of the folder of the document
	 * @param reason       the reason that lead to this exception
	 **/
	public DocumentCopyException( final String message, final String documentName,
	                              final String folderName, final Throwable reason )
	{
		// Same as above, with a single cause.
		super( message, (Document) null, reason );
		mDocumentName = documentName;
		mFolderName = folderName;
	}


	/**
	 * Create a new DocumentCopyException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message      the message for the exception
	 * @param documentName the name of the document for which the error occurred
	 * @param folderName   the name of the folder of the document
	 * @param reasons      the collection of throwables which lead to this exception
	 **/
	public DocumentCopyException( final String message, final String documentName,
	                              final String folderName, final Collection reasons )
	{
		// Same as above, with several causes.
		super( message, (Document) null, reasons );
		mDocumentName = documentName;
		mFolderName = folderName;
	}


        /**
         * Overrides the inherited getter, which would be null here because no document is passed
         * up.
         */
        public String getDocumentName() {
                return mDocumentName;
        }


        public String getFolderName() {
                return mFolderName;
        }


        /**
         * Each name is appended only when it is non-null.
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
