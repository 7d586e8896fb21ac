package de.dorrevia.mtext.docstore.storage;

/**
 * "Serious", that means uncontrolled error caused by exceptional system state.
 *
 */
public class SeriousStorageException extends StorageException
{

  /**
   * Sibling of RegularStorageException. Catching StorageException handles both kinds together.
   */
  public SeriousStorageException(String message)
  {
    super(message);
  }

  public SeriousStorageException(String message, Exception reason)
  {
    super(message, reason);
  }

  public SeriousStorageException()
  {
    super();
  }

  public SeriousStorageException(Exception reason)
  {
    super(reason);
  }

}
