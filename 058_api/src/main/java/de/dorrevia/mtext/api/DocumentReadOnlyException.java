package de.dorrevia.mtext.api;

/**
 * Exception to be thrown if a read-only document shall be <code>save</code>d or <code>check-in</code>ed.
 */
@SuppressWarnings("serial")
public class DocumentReadOnlyException extends DocumentRuntimeException
{
  /**
   * Constructs a DocumentReadOnlyException with the document has the problem.
   * 
   * @param message exception message
   * @param document document that set to read-only
   */
  public DocumentReadOnlyException(String message, Document document)
  {
    // Unchecked, so save and check-in paths can raise it without declaring it.
    super(message, document);
  }
  
  /**
   * Constructs a DocumentReadOnlyException with the document has the problem.
   * 
   * @param message exception message
   * @param document document that set to read-only
   * @param reason the cause of this exception
   */
  public DocumentReadOnlyException(String message, Document document, Throwable reason)
  {
    // The cause is passed up with the message; the document is kept by the superclass either way.
    super(message, document, reason);
  }
}
