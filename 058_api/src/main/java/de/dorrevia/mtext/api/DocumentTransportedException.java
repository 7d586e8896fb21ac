package de.dorrevia.mtext.api;

/**
 * Thrown if a document is managed on another server.
 */
@SuppressWarnings("serial")
public final class DocumentTransportedException extends DocumentRuntimeException
{
  /**
   * Final and without a cause; only the message and document are carried.
   */
  public DocumentTransportedException(String message, Document document)
  {
    super(message, document);
  }
}
