/*
 * Not-found exception for a folder tree version; each constructor passes its message and cause
 * unchanged to NotFoundException and adds no state of its own.
 */
package de.dorrevia.mtext.docstore.storage;

/**
 * @see NotFoundException
 *
 */
public class FolderTreeVersionNotFoundException extends NotFoundException
{


  public FolderTreeVersionNotFoundException(String message)
  {
    super(message);
  }

  public FolderTreeVersionNotFoundException(String message, Exception reason)
  {
    super(message, reason);
  }

  public FolderTreeVersionNotFoundException()
  {
    super();
  }

  public FolderTreeVersionNotFoundException(Exception reason)
  {
    super(reason);
  }

}
