/*
 * Serious storage error for an invalid argument; getContentType in PackageContentType throws it
 * for an unknown type value.
 */
package de.dorrevia.mtext.docstore.storage;

/**
 * @see SeriousStorageException
 *
 */
public class InvalidArgumentException extends SeriousStorageException
{


  public InvalidArgumentException(String message)
  {
    super(message);
  }

  public InvalidArgumentException(String message, Exception reason)
  {
    super(message, reason);
  }

  public InvalidArgumentException()
  {
    super();
  }

  public InvalidArgumentException(Exception reason)
  {
    super(reason);
  }

}
