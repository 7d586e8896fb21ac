package de.dorrevia.mtext.docstore.storage;

/**
 * Indicates that a document version was requested, but an incorrect version number was specified.
 * 
 */
public class VersionNotFoundException extends NotFoundException
{

  /**
   * Catch blocks for NotFoundException also receive this. The constructors forward their arguments
   * unchanged.
   */
  public VersionNotFoundException(String message)
  {
    super(message);
  }

  public VersionNotFoundException(String message, Exception reason)
  {
    super(message, reason);
  }

  public VersionNotFoundException()
  {
    super();
  }

  public VersionNotFoundException(Exception reason)
  {
    super(reason);
  }
}
