/*
 * NotAllowedException for an invalid reference; every constructor forwards its message and cause
 * unchanged.
 */
package de.dorrevia.mtext.docstore.storage;

/**
 * @see NotAllowedException
 *
 */
public class InvalidReferenceException extends NotAllowedException
{


  public InvalidReferenceException(String message)
  {
    super(message);
  }

  public InvalidReferenceException(String message, Exception reason)
  {
    super(message, reason);
  }

  public InvalidReferenceException()
  {
    super();
  }

  public InvalidReferenceException(Exception reason)
  {
    super(reason);
  }

}
