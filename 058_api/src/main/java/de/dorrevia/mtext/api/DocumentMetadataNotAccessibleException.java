package de.dorrevia.mtext.api;

/**
 * Exception to be thrown if metadata of a document cannot be accessed (e.g. if a document is no
 * longer stored at the specified location).
 */
@SuppressWarnings("serial")
public class DocumentMetadataNotAccessibleException extends DocumentMetadataNotFoundException
{
  private int mErrorCode;
  
  /**
   * Subclass of the not-found exception, so handlers for that type also catch this; the error code
   * is kept as given.
   */
  public DocumentMetadataNotAccessibleException(String message, String documentName, int errorCode)
  {
    super(message, documentName);
    mErrorCode = errorCode;
  }
  
  public int getErrorCode()
  {
    return mErrorCode;
  }
}
