package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception for a failed document deletion. It is identified by document and folder name, because
 * no Document object is attached.
 */
public class DocumentDeleteException extends DocumentException
{
        /**
         * Create a new DocumentDeleteException with a plain message.
         * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
         * well as subclasses.
         * M-Text clients should generally not call this constructor.
         *
         * @param message      the message for the exception
         * @param documentName the name of the document for which the error occurred
         * @param folderName   the name of the folder of the document
         **/
        public DocumentDeleteException( final String message, final String documentName,
                                        final String folderName )
        {
                // The superclass gets no document, so getDocument() returns null and the inherited
                // name stays null. The names are kept here instead.
                super( message, (Document) null );
                mDocumentName = documentName;
                mFolderName = folderName;
        }


	/**
	 * Create a new DocumentDeleteException with a plain message and the cause of it.
	 * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
	 * well as subclasses.
	 * M-Text clients should generally not call this constructor.
	 *
	 * @param message      the message for the exception
	 * @param documentName the name of the document for which the error occurred
	 * @param folderName   the name of the folder of the document
	 * @param reason       the reason that lead to this exception
	 **/
	public DocumentDeleteException( final String message, final String documentName,
	                                final String folderName, final Throwable reason )
	{
		// Same as above, with a single cause.
		super( message, (Document) null, reason );
		mDocumentName = documentName;
		mFolderName = folderName;
	}


        /**
         * Create a new DocumentDeleteException with a plain message and the cause of it.
         * This constructor is only guaranteed to be callable from classes Document<Operation>Listener as
         * well as subclasses.
         * M-Text clients should generally not call this constructor.
         *
         * @param message      the message for the exception
         * @param documentName the name of the document for which the error occurred
         * @param folderName   the name of the folder of the document
         * @param reasons      the collection of throwables which lead to this exception
         **/
        public DocumentDeleteException( final String message, final String documentName,
                                        final String folderName, final Collection reasons )
        {
                // Same as above, with several causes.
                super( message, (Document) null, reasons );
                mDocumentName = documentName;
                mFolderName = folderName;
        }


        /**
         * Overrides the inherited getter and returns the name stored by this class.
         */
        public String getDocumentName() {
                return mDocumentName;
        }


        public String getFolderName() {
                return mFolderName;
        }


        /**
         * Adds " in document <name>" and " folder <name>" only for non-null names.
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
