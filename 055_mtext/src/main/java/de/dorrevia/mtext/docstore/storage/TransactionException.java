/*
 * A SeriousStorageException subtype with no state of its own; its four constructors forward an
 * optional message and cause unchanged.
 */
package de.dorrevia.mtext.docstore.storage;

public class TransactionException extends SeriousStorageException
{

  public TransactionException(String message)
  {
    super(message);
  }

  public TransactionException(String message, Exception reason)
  {
    super(message, reason);
  }

  public TransactionException()
  {
    super();
  }

  public TransactionException(Exception reason)
  {
    super(reason);
  }

}
