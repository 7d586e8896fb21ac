/*
 * Runtime exception built from a message and the affected document, without cause.
 */
package de.dorrevia.mtext.api;

@SuppressWarnings("serial")
public class DocumentResolveRequestedException extends DocumentRuntimeException
{
  public DocumentResolveRequestedException(String message, Document document)
  {
    super(message, document);
  }
}
