/*
 * Represents a participant user keyed by its GUID string. The constructor stores the short
 * presentation name and the department key in a ParticipantProperties map. The getters read these
 * with fallbacks (empty name, department -1), and setKey keeps any stored GUID property in step
 * with the base key.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.ParticipantProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MTextUser;

/**
 * MTextUserImpl base on MUserObjectImpl and implements MTextUser
 * 
 */
class MTextUserImpl extends MUserObjectImpl implements MTextUser {

  MTextUserImpl(String guid, String presentationName, int departmentKey, boolean active) {
    super(guid, active);
    mUserProperties = new ParticipantProperties();

    mUserProperties.setProperty(null, UserProperty.SHORTNAME, presentationName);
    mUserProperties.setProperty(null, UserProperty.DEPARTMENT, Integer.valueOf(departmentKey));
  }

  @Override
  public String getPresentationName() {
    return getUserProperties().getProperty(UserProperty.SHORTNAME, "");
  }

  @Override
  public String toString() {
    return "User(" + mKey + ") : " + getPresentationName();
  }

  @Override
  public int getDepartmentKey() {
    return getUserProperties().getProperty(UserProperty.DEPARTMENT, Integer.valueOf(-1)).intValue();
  }

  @Override
  public UserProperties getUserProperties() {
    return mUserProperties;
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.PARTICIPANT;
  }

  @Override
  public void setKey(Object id) {
    // The GUID property is rewritten only when the map already holds one, so changing the key
    // never adds a GUID entry; the base key is updated in every case.
    if (mUserProperties != null && mUserProperties.containsProperty(UserProperty.GUID)) {
      mUserProperties.setProperty(null, UserProperty.GUID, id);
    }

    super.setKey(id);
  }

  @Override
  public String getGuid() {
    // Casts the key to String, so a non-String key set through setKey makes this throw
    // ClassCastException.
    return (String) getKey();
  }

}
