/*
 * Holds a folder's permissions as a bit mask in which each AccessPermission has one bit position,
 * plus flags that say whether the set came from a role and whether it was inherited. A set can be
 * built from a permission array, a raw long or a string of '0' and '1' characters. toString writes
 * the mask back in that string form, so the String constructor and toString are the two ends of
 * the stored attribute encoding. No shown method changes a built object; getModified returns a new
 * one.
 */
package de.dorrevia.mtext.docstore;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;

public class AccessRights implements FolderAccessRights {
    public static final String ACTIVATION_USER_GUID = "_activationserver_";
    /**
     * Bit positions for the permissions; positions 4, 7, 11 and 13 belong to no permission here,
     * so no AccessPermission can set or test them.
     */
    private static final int READ_DOCUMENTS_INDEX = 0;
    private static final int WRITE_DOCUMENTS_INDEX = 1;
    private static final int CREATE_DOCUMENTS_INDEX = 2;
    private static final int REMOVE_DOCUMENTS_INDEX = 3;
    private static final int CONTENTHUB_MODIFICATION_INDEX = 5;
    private static final int CONTENTHUB_SHOW_FOLDER_INDEX = 6;
    private static final int CREATE_FOLDERS_INDEX = 8;
    private static final int REMOVE_FOLDERS_INDEX = 9;
    private static final int LIST_DOCUMENTS_INDEX = 10;
    private static final int PRINT_DOCUMENTS_INDEX = 12;
    private static final int UNLOCK_DOCUMENTS_INDEX = 14;
    private static final int LIST_FOLDERS_INDEX = 15;
    /**
     * Highest bit that toString writes, so its output is MAX_INDEX + 1 = 16 characters long.
     */
    private static final int MAX_INDEX = LIST_FOLDERS_INDEX;
    // 2^24-1: all bits 0-23 set
    public static final long FULL_RIGHTS_VALUE = 16777215L;
    public static final AccessRights FULL_RIGHTS = new AccessRights(FULL_RIGHTS_VALUE,
        false, false);
    public static final AccessRights NO_RIGHTS = new AccessRights(0, false, false);

    /**
     * Bit i set means the permission mapped to index i is granted; the value may hold bits above
     * 15, as FULL_RIGHTS does.
     */
    private final long mValue;

    private final boolean mFromRole;
    private boolean mInherited;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same 1231/1237 constants as Boolean.hashCode and folds the long's high and low
        // halves together, covering the same three fields that equals compares.
        result = prime * result + (mFromRole ? 1231 : 1237);
        result = prime * result + (mInherited ? 1231 : 1237);
        result = prime * result + (int) (mValue ^ (mValue >>> 32));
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
        AccessRights other = (AccessRights) obj;
        if (mFromRole != other.mFromRole)
            return false;
        if (mInherited != other.mInherited)
            return false;
        if (mValue != other.mValue)
            return false;
        return true;
    }


    public static boolean isActivationUserGuid(String userGuid) {
        // True for either of two fixed GUIDs; a null argument gives false because equals is called
        // on the constants.
        return ACTIVATION_USER_GUID.equals(userGuid) || "_installer_".equals(userGuid);
    }

    private boolean isBitSet(long mask) {
        // Any overlap between mask and the stored bits counts as granted.
        return (mValue & mask) > 0;
    }

    public AccessRights(AccessPermission[] rights, boolean fromRole, boolean inherited) {
        this(convertAccessPermissions(rights), fromRole, inherited);
    }

    private static long convertAccessPermissions(AccessPermission[] rights) {
        long value = 0;
        // ORs in each permission's bit, so duplicates do no harm and an empty array gives 0; a
        // null array or a null element throws.
        for (int i = 0; i < rights.length; ++i) {
            value |= convertAccessPermission(rights[i]);
        }
        return value;
    }

    public AccessRights(long value, boolean fromRole, boolean inherited) {
        mValue = value;
        mFromRole = fromRole;
        mInherited = inherited;
    }

    public AccessRights(String muserRights, boolean fromRole, boolean inherited) {
        mFromRole = fromRole;
        mInherited = inherited;
        long value = 0l;
        long mask = 1l;
        // Reads character i as bit i, lowest bit first, and any character other than '1' counts as
        // 0, so "1010" gives 1 + 4 = 5 and an empty string gives 0.
        for (int i = 0, len = muserRights.length(); i < len; ++i) {
            if (muserRights.charAt(i) == '1') {
                value |= mask;
            }
            mask <<= 1;
        }
        mValue = value;
    }

    private static long convertAccessPermission(AccessPermission permission) {
        final long index;
        // A null permission makes the switch throw NullPointerException; constants with no case
        // throw IllegalArgumentException.
        switch (permission) {
        case READ_DOCUMENTS:
            index = READ_DOCUMENTS_INDEX;
            break;
        case WRITE_DOCUMENTS:
            index = WRITE_DOCUMENTS_INDEX;
            break;
        case CREATE_DOCUMENTS:
            index = CREATE_DOCUMENTS_INDEX;
            break;
        case REMOVE_DOCUMENTS:
            index = REMOVE_DOCUMENTS_INDEX;
            break;
        case CREATE_FOLDERS:
            index = CREATE_FOLDERS_INDEX;
            break;
        case REMOVE_FOLDERS:
            index = REMOVE_FOLDERS_INDEX;
            break;
        case LIST_DOCUMENTS:
            index = LIST_DOCUMENTS_INDEX;
            break;
        case PRINT_DOCUMENTS:
            index = PRINT_DOCUMENTS_INDEX;
            break;
        case UNLOCK_DOCUMENTS:
            index = UNLOCK_DOCUMENTS_INDEX;
            break;
        case LIST_FOLDERS:
            index = LIST_FOLDERS_INDEX;
            break;
        case CONTENTHUB_MODIFICATION:
            index = CONTENTHUB_MODIFICATION_INDEX;
            break;
        case CONTENTHUB_SHOW_FOLDER:
            index = CONTENTHUB_SHOW_FOLDER_INDEX;
            break;
        default:
            throw new IllegalArgumentException("Unexpected permission type " + permission);
        }
        // Example: PRINT_DOCUMENTS has index 12, which gives mask 4096.
        return 1l << index;
    }

    @Override
    public boolean isPermissionGranted(AccessPermission permission) {
        return isBitSet(convertAccessPermission(permission));
    }

    /**
     * Sets or clears one bit on a copy: starting from bits 3 (read and write), clearing
     * WRITE_DOCUMENTS removes mask 2 and leaves 1. The result always has inherited false and takes
     * fromRole from the caller, not from this object.
     */
    public AccessRights getModified(AccessPermission permission, boolean value, boolean fromRole) {
        long mask = convertAccessPermission(permission);
        final long newBits;
        if (value) {
            newBits = getBits() | mask;
        }
        else {
            newBits = getBits() & (~mask);
        }
        return new AccessRights(newBits, fromRole, false);
    }

    @Override
    public String toAttrValue() {
        return toString();
    }

    /**
     * access right encoding: bits 0-15, lowest bit first: 1 for
     * access right, 0 for no access right
     * 
     */
    @Override
    public String toString() {
        // convert value to binary and reverse
        StringBuffer result = new StringBuffer();
        // Long.toBinaryString puts the highest bit first, so reversing gives bit 0 first; for 5
        // this is "101".
        result.append(Long.toBinaryString(mValue));
        result.reverse();
        // extend string with 0s to get 16 bits
        result.append("000000000000000000000000000000000000000000000000");
        // Padding and then cutting to 16 characters gives "1010000000000000" for 5; bits above 15
        // are dropped, so only bits 0-15 survive a round trip through the String constructor.
        return result.substring(0, MAX_INDEX + 1);
    }

    public long getBits() {
        return mValue;
    }

    public boolean isFromRole() {
        return mFromRole;
    }

    public boolean isInherited() {
        return mInherited;
    }
}
