/*
 * A StorageException for errors caused by illegal input, as distinct from SeriousStorageException;
 * each constructor passes its message and cause unchanged to StorageException.
 */
package de.dorrevia.mtext.docstore.storage;

/**
 * "Regular", that means catched exception caused by illegal input.
 *
 */
public class RegularStorageException extends StorageException
{

  public RegularStorageException(String message)
  {
    super(message);
  }

  public RegularStorageException(String message, Exception reason)
  {
    super(message, reason);
  }

  public RegularStorageException()
  {
    super();
  }

  public RegularStorageException(Exception reason)
  {
    super(reason);
  }

}
