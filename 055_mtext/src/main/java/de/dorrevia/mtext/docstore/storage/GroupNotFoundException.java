/*
 * Not-found exception for a group; its constructors only forward message and cause to
 * NotFoundException.
 */
package de.dorrevia.mtext.docstore.storage;

/**
 * @see NotFoundException
 *
 */
public class GroupNotFoundException extends NotFoundException
{


  public GroupNotFoundException(String message)
  {
    super(message);
  }

  public GroupNotFoundException(String message, Exception reason)
  {
    super(message, reason);
  }

  public GroupNotFoundException()
  {
    super();
  }

  public GroupNotFoundException(Exception reason)
  {
    super(reason);
  }

}
