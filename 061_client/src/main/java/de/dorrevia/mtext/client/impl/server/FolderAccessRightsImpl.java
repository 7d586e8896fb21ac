/*
 * Wraps an AccessRights value made of permission bits plus from-role and inherited flags, and
 * answers permission queries by delegating to it. Equality and hash code depend only on the
 * wrapped value. The field is final, so createInherited and getModified produce other instances
 * instead of changing this one.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.docstore.AccessRights;

public class FolderAccessRightsImpl implements FolderAccessRights {

	private final AccessRights mValue;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FolderAccessRightsImpl other = (FolderAccessRightsImpl) obj;
		if (mValue == null) {
			if (other.mValue != null)
				return false;
		} else if (!mValue.equals(other.mValue))
			return false;
		return true;
	}
	
	public FolderAccessRightsImpl(long value, boolean fromRole, boolean inherited) {
		this(new AccessRights(value, fromRole, inherited));
	}

	public FolderAccessRightsImpl(AccessRights rights) {
		mValue = rights;
	}

	public FolderAccessRightsImpl createInherited() {
		// Returns this when it is already inherited; otherwise copies the bits and the from-role
		// flag into a new instance marked as inherited.
		return isInherited() ? this : new FolderAccessRightsImpl(mValue.getBits(), isFromRole(), true);
	}
	
	public boolean isPermissionGranted(AccessPermission permission) {
		return mValue.isPermissionGranted(permission);
	}
	
	@Override
	public String toString() {
		return "rights: " + mValue.toString() + "("+ isFromRole() + "," + isInherited() + ")";
	}
	
	public boolean isFromRole() {
		return mValue.isFromRole();
	}
	
	public boolean isInherited() {
		return mValue.isInherited();
	}
	
	public long getBits() {
		return mValue.getBits();
	}
	
	public static final FolderAccessRights getModified(FolderAccessRights rights, AccessPermission permission, boolean value, boolean fromRole) {
		// rights must be a FolderAccessRightsImpl, since the cast reads its wrapped value
		// directly; other implementations throw ClassCastException.
		AccessRights modified = ((FolderAccessRightsImpl)rights).mValue.getModified(permission, value, fromRole);
		return new FolderAccessRightsImpl(modified);
	}
	
	public static final FolderAccessRightsImpl FULL_RIGHTS = new FolderAccessRightsImpl(AccessRights.FULL_RIGHTS);
	public static final FolderAccessRightsImpl NO_RIGHTS = new FolderAccessRightsImpl(AccessRights.NO_RIGHTS);

	public String toAttrValue() {
		// A null wrapped value gives an empty string.
		return (mValue == null) ? "" : mValue.toString();
	}

	public AccessRights getValue() {
		return mValue;
	}
	
}
