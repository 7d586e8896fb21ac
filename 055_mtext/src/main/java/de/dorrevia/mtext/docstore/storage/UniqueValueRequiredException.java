/*
 * A NotAllowedException subtype with no fields or logic of its own; each of its four constructors
 * forwards an optional message and cause unchanged.
 */
package de.dorrevia.mtext.docstore.storage;

public class UniqueValueRequiredException extends NotAllowedException {

  public UniqueValueRequiredException(String message)
  {
    super(message);
  }

  public UniqueValueRequiredException(String message, Exception reason)
  {
    super(message, reason);
  }

  public UniqueValueRequiredException()
  {
    super();
  }

  public UniqueValueRequiredException(Exception reason)
  {
    super(reason);
  }
}
