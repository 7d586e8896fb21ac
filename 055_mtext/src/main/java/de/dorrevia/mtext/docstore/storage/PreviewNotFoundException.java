package de.dorrevia.mtext.docstore.storage;

/**
 * Indicates that a document preview was requested, but no preview exists in the database, nor can
 * it be generated.
 */
public class PreviewNotFoundException extends NotFoundException {
  /**
   * Catch blocks for NotFoundException also receive this. The constructors pass their arguments on
   * unchanged.
   */
  public PreviewNotFoundException(String message)
  {
    super(message);
  }

  public PreviewNotFoundException(String message, Exception reason)
  {
    super(message, reason);
  }

  public PreviewNotFoundException()
  {
    super();
  }

  public PreviewNotFoundException(Exception reason)
  {
    super(reason);
  }

}
