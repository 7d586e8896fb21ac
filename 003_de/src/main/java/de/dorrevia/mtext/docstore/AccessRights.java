/*
 * Represents the access rights of a folder, or of the whole library, as a single long rights word
 * in which each AccessPermission owns one bit, along with flags saying whether the rights came
 * from a role and whether they are inherited. convertAccessPermission maps a permission to its
 * bit, and every query and modification goes through that bit. The rights word can be built from a
 * permission array, a raw long, or a '0'/'1' string. toString produces that same string form, so
 * it can be parsed back by the String constructor. Instances are never changed in place:
 * getModified returns a new object.
 */
package de.dorrevia.mtext.docstore;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;

/**
 * The AccessRights class holds the access rights of a folder (or the whole library).
 * Each permission is stored as one bit of a rights word.
 */
public class AccessRights implements FolderAccessRights {
  /**
   * rights for the activation service.
   */

  public static final String ACTIVATION_USER_GUID = "_activationserver_";

  private final long mValue;
  
  private final boolean mFromRole;
  
  private boolean mInherited;
    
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

  private static final int MAX_INDEX = LIST_FOLDERS_INDEX;
  
  // lowest 24 bits set
  public static final long FULL_RIGHTS_VALUE = 16777215L;
  
  public static final AccessRights FULL_RIGHTS = new AccessRights(FULL_RIGHTS_VALUE, false, false);
  
  public static final AccessRights NO_RIGHTS = new AccessRights(0, false, false);

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (mFromRole ? 1231 : 1237);
    result = prime * result + (mInherited ? 1231 : 1237);
    result = prime * result + (int) (mValue ^ (mValue >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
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

  public static boolean isActivationUserGuid(String guid)
  {
    if(ACTIVATION_USER_GUID.equals(guid) || "_installer_".equals(guid)) {
      return true;
    }
    else {
      return false;
    }
  }
  /**
   * Test if a given rights mask is included in the rights word.
   * 
   * @param mask The mask to test.
   * @return True, if any right of the mask is granted.
   */
  private boolean isBitSet(long mask)
  {
    return (mValue & mask) > 0;
  }

  /**
   * An empty array yields 0, which is the same bits as NO_RIGHTS, and a permission listed twice is
   * harmless because the bits are ORed.
   */
  public AccessRights(AccessPermission[] rights, boolean fromRole, boolean inherited) {
    this(convertAccessPermissions(rights), fromRole, inherited);
  }

  private static long convertAccessPermissions(AccessPermission[] rights) {
    long value = 0;
    for(int i = 0; i < rights.length; i++) {
      value |= convertAccessPermission(rights[i]);
    }
    return value;
  }

  public AccessRights(long value, boolean fromRole, boolean inherited) {
    mValue = value;
    mFromRole = fromRole;
    mInherited = inherited;
  }

  /**
   * Character i sets bit i only when it is '1', and any other character counts as unset. For
   * example, "1010" gives 1 + 4 = 5. After 64 shifts the mask becomes 0, so characters beyond the
   * 64th have no effect.
   */
  public AccessRights(String muserRights, boolean fromRole, boolean inherited) {
    mFromRole = fromRole;
    mInherited = inherited;
    long value = 0;
    long mask = 1;
    int length = muserRights.length();
    for (int i = 0; i < length; ++i) {
      if (muserRights.charAt(i) == '1') {
        value |= mask;
      }
      mask <<= 1;
    }
    mValue = value;    
  }
  
  /**
   * Bits 4, 7, 11 and 13 are not assigned by this mapping. A permission without a case throws
   * IllegalArgumentException, and a null permission fails in the switch before reaching the
   * default.
   */
  private static long convertAccessPermission(AccessPermission permission) {
    long index;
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
    return 1L << index;
  }

  @Override
  public boolean isPermissionGranted(AccessPermission permission) {
    return isBitSet(convertAccessPermission(permission));
  }

  /**
   * The result always has inherited set to false, whatever this instance holds. For example, bits
   * 1 with WRITE_DOCUMENTS and value true gives 1 | 2 = 3; with value false it gives 1 & ~2 = 1.
   */
  public AccessRights getModified(AccessPermission permission, boolean value, boolean fromRole) {
    long mask = convertAccessPermission(permission);
    long newBits;
    if (value) {
      newBits = getBits() | mask;
    } else {
      newBits = getBits() & ~ (mask);      
    }
    return new AccessRights(newBits, fromRole, false);
  }
  
  @Override
  public String toAttrValue() {
    return toString();
  }
  
  /**
   * Create a string describing the rights.
   *
   * @return Rights with one char for each right from LSB to MSB ('0' mean not set, '1' means set).
   */
  @Override
  public String toString()
  {
    // The binary string is reversed so that bit 0 comes first. It is then padded with zeros and
    // cut to MAX_INDEX + 1 = 16 characters, so any bits above 15 do not appear. For example, a
    // value of 5 is "101" reversed, which becomes "1010000000000000".
    StringBuffer result = new StringBuffer();
    result.append(Long.toBinaryString(mValue));
    result.reverse();
    result.append("000000000000000000000000000000000000000000000000");
    return result.substring(0, MAX_INDEX + 1);
  }

  /**
   * Retrieve the rights word.
   * @return The rights word.
   */
  public long getBits()
  {
    return mValue;
  }
  
  @Override
  public boolean isFromRole() {
    return mFromRole;
  }
  
  @Override
  public boolean isInherited() {
    return mInherited;
  }

}
