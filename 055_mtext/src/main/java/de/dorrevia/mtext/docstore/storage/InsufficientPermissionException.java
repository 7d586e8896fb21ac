package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.api.AccessPermission;

/**
 * @see SeriousStorageException
 *
 */
public class InsufficientPermissionException extends SeriousStorageException
{
  // the permission that caused this exception
  AccessPermission mPermType = null;

  /**
   * Every constructor stores the permission as given. getPermissionType returns null only if null
   * was passed in.
   */
  public InsufficientPermissionException(AccessPermission aPermType, String message)
  {
    super(message);
    this.mPermType = aPermType;
  }

  public InsufficientPermissionException(AccessPermission aPermType, String message, Exception reason)
  {
    super(message, reason);
    this.mPermType = aPermType;
  }

  /**
   * Carries no message or cause; the permission is the only detail kept.
   */
  public InsufficientPermissionException(AccessPermission aPermType)
  {
    this.mPermType = aPermType;
  }

  public InsufficientPermissionException(AccessPermission aPermType, Exception reason)
  {
    super(reason);
    this.mPermType = aPermType;
  }

  /**
   * Returns the permission type, that caused this exception.
   *  
   * @return the access permission type
   */
  public AccessPermission getPermissionType()
  {
    return this.mPermType;
  }

}
