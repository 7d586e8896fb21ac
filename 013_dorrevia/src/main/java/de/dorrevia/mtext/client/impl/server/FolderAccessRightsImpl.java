/*
 * Adapts an AccessRights value (permission bits plus fromRole and inherited flags) to the
 * FolderAccessRights interface, delegating every query to it. The wrapped reference is final, so
 * changes produce new instances through getModified or createInherited. Equality and hash code
 * follow the wrapped value alone.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.docstore.AccessRights;

public class FolderAccessRightsImpl implements FolderAccessRights
{
  /**
   * Accepts only FolderAccessRightsImpl instances, because of the cast. The wrapped value computes
   * the change, and the result is wrapped in a new instance, leaving the argument's reference
   * untouched.
   */
  public static final FolderAccessRights getModified(
		  FolderAccessRights rights, AccessPermission permission, 
		  boolean value, boolean fromRole)
  {
  	AccessRights modified = ((FolderAccessRightsImpl) rights).mValue.getModified(
  			permission, value, fromRole);
  	return new FolderAccessRightsImpl(modified);
  }
  
  /**
   * Shared constants wrapping the matching AccessRights constants.
   */
  public static final FolderAccessRightsImpl FULL_RIGHTS = 
        new FolderAccessRightsImpl(AccessRights.FULL_RIGHTS);
  
  public static final FolderAccessRightsImpl NO_RIGHTS = 
      new FolderAccessRightsImpl(AccessRights.NO_RIGHTS); 
  
  private final AccessRights mValue;

  public FolderAccessRightsImpl(long value, boolean fromRole, boolean inherited)
	{
		this(new AccessRights(value, fromRole, inherited));
	}
	
	public FolderAccessRightsImpl(AccessRights rights)
	{
		mValue = rights;
	}
	
	/**
	 * Returns this when already inherited. Otherwise it returns a copy with the same bits and
	 * fromRole flag, marked inherited.
	 */
	public FolderAccessRightsImpl createInherited()
	{
		return isInherited() ? this :
			new FolderAccessRightsImpl(mValue.getBits(), isFromRole(), true);
	}
	
	public boolean isPermissionGranted(AccessPermission permission)
	{
		return mValue.isPermissionGranted(permission);
	}

	public String toString()
	{
		return "rights: " + mValue.toString() + "(" + isFromRole() + "," + isInherited() + ")";
	}
	
	public boolean isFromRole()
	{
		return mValue.isFromRole();
	}
	
	public boolean isInherited()
	{
		return mValue.isInherited();
	}
	
	public long getBits()
	{
		return mValue.getBits();
	}
  
  public String toAttrValue()
  {
    // mValue is null only when the AccessRights constructor was given null. That case yields an
    // empty string.
    return mValue == null ? "" : mValue.toString();
  }
  
  public AccessRights getValue() 
  {
    return mValue;
  }

  @Override
  public int hashCode() 
  {
    final int prime = 31;
    int result = 1;
    // With one field this yields 31 plus the wrapped hash, or 31 when null, which stays consistent
    // with equals.
    result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) 
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing classes exactly means a subclass instance is never equal to this one.
    if (getClass() != obj.getClass())
      return false;
    FolderAccessRightsImpl other = (FolderAccessRightsImpl) obj;
    if (mValue == null)
    {
      if (other.mValue != null)
        return false;
    } 
    else if (!mValue.equals(other.mValue))
      return false;
    return true;
  }
  
}
