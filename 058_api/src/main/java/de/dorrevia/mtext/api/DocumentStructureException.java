package de.dorrevia.mtext.api;

/**
 * Exception thrown if the document structure is not compatible with the characteristics of
 * the printer.
 */
public class DocumentStructureException extends InvalidCommandException
{
  /**
   * The printer name and the formatting error locations are kept by InvalidCommandException.
   */
  public DocumentStructureException(String message, String printerName,
      FormattingErrorLocation[] stackTrace)
  {
    super(message, printerName, stackTrace);
  }
}
