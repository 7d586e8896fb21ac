package de.dorrevia.mtext.api;

import java.util.Collection;

/**
 * Exception to be thrown if a document cannot be printed.
 */
@SuppressWarnings("serial")
public class DocumentPrintException extends DocumentException
{
  public DocumentPrintException(String message, Document document)
  {
    super(message, document);
  }
  
  public DocumentPrintException(String message, Document document, Throwable reason)
  {
    super(message, document, reason);
  }

  /**
   * The collection is raw, so the element type of the reasons is not checked at compile time.
   */
  public DocumentPrintException(String message, Document document, Collection reasons)
  {
    super(message, document, reasons);
  }

  /**
   * Constructs a DocumentPrintException with a detail messqage, a raw filename, and an
   * optional associated throwable object.
   *
   * @param message  Detailed explanation of the exception.
   * @param document The document.
   * @param name     The name of the document that could not be printed.
   * @param reason   The reason that inflicted this exception.
   */
  public DocumentPrintException(String message, Document document, String name, Throwable reason)
  {
    // Carries a raw name next to the document, for when the name to report is given separately.
    super(message, document, name, reason);
  }
}
