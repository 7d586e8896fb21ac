package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * Exception thrown when a document cannot be found, independent from the reason (non-existing, no rights,...).
 */
public class DocumentNotFoundException extends NotFoundException
{
    /**
     * Null when built through the message-only constructor.
     */
    private final String mDocumentName;

    public DocumentNotFoundException( String message )
    {
        super( message );
        mDocumentName = null;
    }

    /**
     * Private, so a raw string name can only come in through the DocumentName overload.
     */
    private DocumentNotFoundException( String message, String documentName )
    {
        super( message );
        mDocumentName = documentName;
    }

    public DocumentNotFoundException( String message, DocumentName documentName )
    {
        // documentName must not be null; only its full name string is kept.
        this( message, documentName.getFullName() );
    }

    /**
     * Returns the name of the document that was not found.
     * @return document name, or null, if not set.
     */
    public String getDocumentName()
    {
        return mDocumentName;
    }
}
