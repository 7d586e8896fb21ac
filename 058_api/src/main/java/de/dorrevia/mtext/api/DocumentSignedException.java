/*
 * Runtime exception built only from a message and the affected document.
 */
package de.dorrevia.mtext.api;

@SuppressWarnings("serial")
public class DocumentSignedException extends DocumentRuntimeException
{
  public DocumentSignedException(String message, Document document)
  {
    super(message, document);
  }
}
