/*
 * Represents a role as a user object keyed by the boxed integer ident. Its constructor fills a
 * RoleProperties map once with the name, owning dictionary key and read-only flag. The getters
 * read these back with fallbacks, so a missing entry yields an empty name or dictionary key -1.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.RoleProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserRole;

class MTextRoleImpl extends MUserObjectImpl implements MUserRole {

  MTextRoleImpl(int ident, String name, Integer dictKey, boolean active, boolean readonly) {
    super(Integer.valueOf(ident), active);
    mUserProperties = new RoleProperties();
    mUserProperties.setProperty(null, UserProperty.NAME, name);
    mUserProperties.setProperty(null, UserProperty.PARENTKEY, dictKey);
    mUserProperties.setProperty(null, UserProperty.READONLY, Boolean.valueOf(readonly));
  }

  // ///////////////////////////////////////////////////////////
  // Interface Implementation
  // ///////////////////////////////////////////////////////////

  @Override
  public String getName() {
    return mUserProperties.getProperty(UserProperty.NAME, "");
  }

  @Override
  public String toString() {
    return "Role(" + mKey + ") : " + getName();
  }

  @Override
  public int getDictionaryKey() {
    // Returns -1 when no PARENTKEY value is stored, the same fallback the other dictionary-keyed
    // classes here use.
    return mUserProperties.getProperty(UserProperty.PARENTKEY, Integer.valueOf(-1)).intValue();
  }

  @Override
  public UserProperties getUserProperties() {
    return mUserProperties;
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.ROLE;
  }

}
