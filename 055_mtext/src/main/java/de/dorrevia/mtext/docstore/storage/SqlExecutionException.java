/*
 * A SeriousStorageException subtype with no state of its own; each of its four constructors
 * forwards an optional message and cause.
 */
package de.dorrevia.mtext.docstore.storage;

public class SqlExecutionException extends SeriousStorageException {
  public SqlExecutionException()
  {
    super();
  }

  public SqlExecutionException(String message)
  {
    super(message);
  }

  public SqlExecutionException(String message, Exception reason)
  {
    super(message, reason);
  }

  public SqlExecutionException(Exception reason)
  {
    super(reason);
  }
}
