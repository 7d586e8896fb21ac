/*
 * RegularStorageException for a referenced resource that does not exist; the folder, folder tree
 * version and group variants extend it.
 */
package de.dorrevia.mtext.docstore.storage;

/**
 * The referenced resource was not found.
 * 
 */
public class NotFoundException extends RegularStorageException
{


  public NotFoundException(String message)
  {
    super(message);
  }

  public NotFoundException(String message, Exception reason)
  {
    super(message, reason);
  }

  public NotFoundException()
  {
    super();
  }

  public NotFoundException(Exception reason)
  {
    super(reason);
  }

}
