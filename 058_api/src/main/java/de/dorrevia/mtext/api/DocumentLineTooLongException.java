/*
 * Internal-limit exception for a document line that is too long; it passes message, printer name
 * and formatting locations to its superclass unchanged.
 */
package de.dorrevia.mtext.api;

public class DocumentLineTooLongException extends InternalLimitReachedException
{
  public DocumentLineTooLongException( final String message, final String printerName,
                                       final FormattingErrorLocation[] stackTrace )
  {
    super( message, printerName, stackTrace );
  }
}
