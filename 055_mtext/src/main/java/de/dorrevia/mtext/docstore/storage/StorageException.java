/*
 * Checked root of the storage exceptions shown here; each constructor passes an optional message
 * and cause straight to Exception.
 */
package de.dorrevia.mtext.docstore.storage;

public class StorageException extends Exception
{
  public StorageException(String message)
  {
    super(message);
  }

  public StorageException(String message, Exception reason)
  {
    super(message, reason);
  }

  public StorageException()
  {
    super();
  }

  public StorageException(Exception reason)
  {
    super(reason);
  }
}
