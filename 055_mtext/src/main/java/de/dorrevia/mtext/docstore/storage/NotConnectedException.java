/*
 * ConnectionException subtype for a missing connection; its constructors only forward message and
 * cause.
 */
package de.dorrevia.mtext.docstore.storage;

/**
 * @see ConnectionException
 *
 */
public class NotConnectedException extends ConnectionException
{

  public NotConnectedException(String message)
  {
    super(message);
  }

  public NotConnectedException(String message, Exception reason)
  {
    super(message, reason);
  }

  public NotConnectedException()
  {
    super();
  }

  public NotConnectedException(Exception reason)
  {
    super(reason);
  }

}
