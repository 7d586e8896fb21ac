package de.dorrevia.mtext.docstore.storage;

/**
 * The given data is correct, but the operation is not allowed with the data.
 * 
 */
public class NotAllowedException extends RegularStorageException
{


  public NotAllowedException(String message)
  {
    super(message);
  }

  public NotAllowedException(String message, Exception reason)
  {
    super(message, reason);
  }

  public NotAllowedException()
  {
    super();
  }

  public NotAllowedException(Exception reason)
  {
    super(reason);
  }

}
