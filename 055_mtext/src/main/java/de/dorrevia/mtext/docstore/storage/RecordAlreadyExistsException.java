package de.dorrevia.mtext.docstore.storage;

/**
 * Indicates that a record with the same primary key value shall be inserted or a replication
 * command created an entry that might as well have been created before. It is a subclass of
 * {@link NotAllowedException}.
 */
public class RecordAlreadyExistsException extends NotAllowedException {
  /**
   * Because this extends NotAllowedException, a duplicate insert reaches the same handlers as
   * other refused operations unless it is caught first.
   */
  public RecordAlreadyExistsException(String message)
  {
    super(message);
  }

  public RecordAlreadyExistsException(String message, Exception reason)
  {
    super(message, reason);
  }

  public RecordAlreadyExistsException()
  {
    super();
  }

  public RecordAlreadyExistsException(Exception reason)
  {
    super(reason);
  }
}
