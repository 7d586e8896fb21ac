package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception to be thrown if a document could not being saved
 */
@SuppressWarnings("serial")
public class DocumentSaveException extends DocumentException
{
  public DocumentSaveException(String message, Document document)
  {
	super(message, document);
  }
  
  public DocumentSaveException(String message, Document document, Throwable reason)
  {
	super(message, document, reason);
  }

  /**
   * The collection is raw, so the element type of the reasons is not checked at compile time.
   */
  public DocumentSaveException(String message, Document document, Collection reasons)
  {
    super(message, document, reasons);
  }
}
