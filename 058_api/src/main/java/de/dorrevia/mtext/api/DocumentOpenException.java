/*
 * Reports that a document could not be opened, handing the message, the document and either no
 * cause, one throwable or a reason collection straight to DocumentException.
 */
package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception to be thrown if a document cannot be opened.
 */
@SuppressWarnings("serial")
public class DocumentOpenException extends DocumentException
{
  public DocumentOpenException(String message, Document document)
  {
    super(message, document);
  }
  
  public DocumentOpenException(String message, Document document, Throwable reason)
  {
    super(message, document, reason);
  }

  public DocumentOpenException(String message, Document document, Collection reasons)
  {
    super(message, document, reasons);
  }
}
