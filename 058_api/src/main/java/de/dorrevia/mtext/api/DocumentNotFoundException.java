package de.dorrevia.mtext.api;

/**
 * Exception to be thrown if a document cannot be found at the specified location or matching a
 * specialized query.
 */
@SuppressWarnings("serial")
public final class DocumentNotFoundException extends DocumentException
{
    /**
     * Creates a throwable document not found exception.
     * 
     * @param message The message associated with this exception.
     * @param document A reference to the document.
     * @param filename The name of the file.
     */
    public DocumentNotFoundException(String message, Document document, String filename)
    {
      // Passes a null reason, so this constructor attaches no cause.
      super(message, document, filename, null);
    }

    /**
     * Creates a throwable document not found exception.
     * 
     * @param message The message associated with this exception.
     * @param document A reference to the document.
     * @param filename The name of the file.
     * @param reason The reason that caused this exception.
     */
    public DocumentNotFoundException(String message, Document document, String filename, Throwable reason)
    {
      super(message, document, filename, reason);
    }

    /**
     * Gets the associated filename of the exception.
     * 
     * @return The filename.
     */
    @Override
    public String getDocumentName()
    {
      // Delegates unchanged to DocumentException; the override adds no behaviour of its own.
      return super.getDocumentName();
    }
}
