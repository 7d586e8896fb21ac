package de.dorrevia.mtext.api;

/**
 * Exception to be thrown if metadata of a document cannot be accessed (e.g. if a document is no
 * longer stored at the specified location).
 */
@SuppressWarnings("serial")
public class DocumentMetadataNotFoundException extends MTextRuntimeException
{
  private final String mDocumentName;
  
  /**
   * Unchecked, through MTextRuntimeException; the document name is stored as passed and may be
   * null.
   */
  public DocumentMetadataNotFoundException(String message, String documentName)
  {
    super(message);
    mDocumentName = documentName;
  }
  
  public String getDocumentName()
  {
    return mDocumentName;
  }
}
