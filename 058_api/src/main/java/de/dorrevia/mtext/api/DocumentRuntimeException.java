package de.dorrevia.mtext.api;

/**
 * Base class for <code>MText</code> runtime exceptions that relate to a document.
 */
@SuppressWarnings("serial")
public class DocumentRuntimeException extends MTextRuntimeException
{
  /**
   * Set once by each constructor; null when no single document is associated.
   */
  private final Document document;
  
  /**
   * Constructs a DocumentRuntimeException with a detail message and the document that has the problem.
   * 
   * @param message the detail message
   * @param document the document that has the problem
   */
  public DocumentRuntimeException(String message, Document document)
  {
    super(message);
    this.document = document;
  }
  
  /**
   * Constructs a DocumentRuntimeException with the document that has the problem.
   * 
   * @param message exception message
   * @param document the document that has the problem
   * @param cause the cause of this exception
   */
  public DocumentRuntimeException(String message, Document document, Throwable cause)
  {
    // The cause goes up with the message, while the document is kept here in both constructors.
    super(message, cause);
    this.document = document;
  }
  
  /**
   * Gets the document that has the problem.
   *
   * @return the document that has the problem if there is a
   *         particular document associated with this exception,
   *         <code>null</code> otherwise
   */
  public Document getDocument()
  {
    return document;
  }
}
